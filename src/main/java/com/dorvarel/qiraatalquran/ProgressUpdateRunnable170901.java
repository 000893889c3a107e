/*
 * Each run reads the position from Radio170901's audioService and shows it on the seek bar and
 * time text. While playing, it schedules updateTimeRunnable again, so one runnable drives the
 * one-second refresh. With audioService null, the run does nothing and does not reschedule.
 */
package com.dorvarel.qiraatalquran;

/** Updates player progress. */
final class ProgressUpdateRunnable170901 implements Runnable {
  final Radio170901 radio;

  ProgressUpdateRunnable170901(Radio170901 activity) {
    radio = activity;
  }

  @Override
  public final void run() {
    if (radio.audioService != null) {
      if (radio.seekBar != null) {
        final int time = radio.audioService.getPosition();

        // For -1 the text is "0:00" and the seek bar is set to -1; any other value goes through
        // TimeFormatter.format.
        if (time != -1) {
          radio.seekBar.setProgress(time);
          radio.setTimeText(TimeFormatter.format(time));
        } else {
          radio.seekBar.setProgress(time);
          radio.setTimeText("0:00");
        }

        // Reposts updateTimeRunnable every 1000 ms only while playing, so updates stop on pause until it
        // is posted again.
        if (radio.audioService.isPlaying()) {
          long interval = 1000L;
          radio.seekBar.postDelayed(radio.updateTimeRunnable, interval);
        }
      } else {
        // Without a seek bar, only the text changes, and the loop reposts on timeCurrentView
        // instead.
        final int time = radio.audioService.getPosition();
        if (time != -1) {
          radio.setTimeText(TimeFormatter.format(time));
        } else {
          radio.setTimeText("0:00");
        }
        if (radio.audioService.isPlaying()) {
          long interval = 1000L;
          radio.timeCurrentView.postDelayed(radio.updateTimeRunnable, interval);
        }
      }
    }
  }
}
