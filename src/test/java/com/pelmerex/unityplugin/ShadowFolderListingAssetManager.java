/*
 * A Robolectric shadow for AssetManager that replaces the static native listing call, so listing a
 * folder returns each child name once. It filters the parent shadow's result and leaves every
 * other AssetManager behaviour to ShadowArscAssetManager14.
 */
package com.pelmerex.unityplugin;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Corrects the host, not the app: Android lists the names right under an assets folder, Robolectric 4.18.1
 * lists the files nested below it (q1/1.jpg, q1/2.jpg …). This keeps the first segment of each name, once.
 */
@Implements(AssetManager.class)
public class ShadowFolderListingAssetManager extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] nested = ShadowArscAssetManager14.nativeList(ptr, path);
        // A missing folder's null result is passed on unchanged.
        if (nested == null) {
            return null;
        }
        // LinkedHashSet drops repeats and keeps first-seen order: q1/1.jpg, q1/2.jpg and q2/1.jpg
        // give q1 and q2. A name without a slash is kept whole.
        Set<String> names = new LinkedHashSet<>();
        for (String name : nested) {
            names.add(name.split("/")[0]);
        }
        return names.toArray(new String[0]);
    }
}
