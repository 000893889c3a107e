/*
 * Ranks candidate activities by how often and how recently their packages show up in a usage
 * history. Each time the lists change, every candidate's score is reset to 0 and indexed by
 * package name. Each history entry then adds its weight to the matching candidate, with a decaying
 * factor, and the list is sorted in place by ScoredResolveInfo's own ordering.
 */
package com.dorvarel.qiraatalquran;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class UsageRanker implements OnListsChangedListener {
  private final Map scores;
  final PackageManagerHolder owner;

  private UsageRanker(PackageManagerHolder aPackageManagerHolder) {
	    this.owner = aPackageManagerHolder;
	    this.scores = new HashMap();
  }
  
  /**
   * The byte parameter is ignored; this constructor only forwards to the private one.
   */
  UsageRanker(PackageManagerHolder packageManagerHolder, byte unused) {
	    this(packageManagerHolder);
  }

  @Override
  public final void onListsChanged(List currentList, List historicalList) {
    float weightFactor = 1.0F;
    Map byPackage = this.scores;
    byPackage.clear();
    int size = currentList.size();

    for(int i = 0; i < size; ++i) {
      ScoredResolveInfo info = (ScoredResolveInfo)currentList.get(i);
      info.score = 0.0F;
      // Candidates sharing a package name overwrite each other in the map, so only the last one
      // listed gets history score, and the rest keep 0.
      byPackage.put(info.resolveInfo.activityInfo.packageName, info);
    }

    // Walks the history from newest to oldest; each matched entry counts 0.95 times as much as the one before.
    for(int i = historicalList.size() - 1; i >= 0; --i) {
      ActivityTimeWeight entry = (ActivityTimeWeight)historicalList.get(i);
      ScoredResolveInfo info = (ScoredResolveInfo)byPackage.get(entry.activity.getPackageName());
      if(info != null) {
        float score = info.score;
        // The factor decays only on matched entries. For example, matched weights of 2 (newest)
        // and 4 (older) give 2 × 1.0 + 4 × 0.95 = 5.8.
        info.score = entry.weight * weightFactor + score;
        weightFactor = 0.95F * weightFactor;
      }
    }

    Collections.sort(currentList);
  }
}
