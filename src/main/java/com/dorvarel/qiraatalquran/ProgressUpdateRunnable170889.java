/*
 * Updates Radio170889's seek bar and time text from audioService's position on each run. While
 * audio is playing, it reposts progressUpdater one second later, so the refresh stops by itself
 * when playback stops. Nothing runs if audioService is null.
 */
package com.dorvarel.qiraatalquran;

final class ProgressUpdateRunnable170889 implements Runnable {
  final Radio170889 activity;

  ProgressUpdateRunnable170889(Radio170889 aThis) {
    this.activity = aThis;
  }
  
  @Override
  public final void run() {
	String timeText;
    if(this.activity.audioService != null) {
      if(this.activity.seekBar != null) {
        int position = this.activity.audioService.getPosition();
        // -1 marks an unknown position: the seek bar gets -1 and the text reads "0:00".
        if(position != -1) {
          this.activity.seekBar.setProgress(position);
          this.activity.setTimeText(TimeFormatter.format(position));
        } else {
          this.activity.seekBar.setProgress(position);
          this.activity.setTimeText("0:00");
        }

        if(this.activity.audioService.isPlaying()) {
          this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000L);
          return;
        }
      } else {
        // Without a seek bar, refreshPlayerState is called before the position is read, and the
        // repost goes through timeCurrentView.
        Radio170889.refreshPlayerState();
        int position = this.activity.audioService.getPosition();
        if(position != -1) {
          timeText = TimeFormatter.format(position);
          this.activity.setTimeText(timeText);
        } else {
          timeText = "0:00";
          this.activity.setTimeText(timeText);
        }

        if(this.activity.audioService.isPlaying()) {
          this.activity.timeCurrentView.postDelayed(this.activity.progressUpdater, 1000L);
        }
      }
    }

  }
}
