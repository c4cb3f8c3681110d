package com.zenrorio.lfm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Video ids from a start index onward.
 *
 * <p>Duplicate and empty ids are removed while keeping first-seen order, and
 * titles stay index-aligned with the emitted ids, falling back to the id.
 */
final class VideoQueueSlice {
    final ArrayList<String> videoIds;
    final ArrayList<String> titles;

    private VideoQueueSlice(ArrayList<String> ids,
                            ArrayList<String> labels) {
        videoIds = ids;
        titles = labels;
    }

    static VideoQueueSlice from(List<String> ids,
                                List<String> labels,
                                int startIndex) {
        ArrayList<String> outIds = new ArrayList<>();
        ArrayList<String> outLabels = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        // A negative start is treated as 0. A start at or past the end yields empty lists.
        int first = Math.max(0, startIndex);
        int size = ids != null ? ids.size() : 0;
        for (int i = first; i < size; i++) {
            String id = ids.get(i);
            // seen.add returns false for a repeat, so only the first occurrence and its label are
            // kept.
            if (id == null || id.isEmpty() || !seen.add(id)) continue;
            // If labels are missing or shorter than ids, the title falls back to the id.
            String label = labels != null && i < labels.size() ? labels.get(i) : null;
            outIds.add(id);
            outLabels.add(label == null || label.isEmpty() ? id : label);
        }
        return new VideoQueueSlice(outIds, outLabels);
    }
}
