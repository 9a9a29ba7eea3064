// Stand-in for TensorFlow Lite Task Audio's Classifications (not served here): one head's categories.
package org.tensorflow.lite.task.audio.classifier;

import org.tensorflow.lite.support.label.Category;

import java.util.List;

/**
 * Offers no getCategories or getHeadIndex, unlike the library.
 */
public class Classifications {
    private final List<Category> categories;
    private final int headIndex;

    Classifications(List<Category> categories, int headIndex) {
        this.categories = categories;
        this.headIndex = headIndex;
    }

    @Override
    public String toString() {
        return "Classifications{categories=" + categories + ", headIndex=" + headIndex + "}";
    }
}
