package com.evsanor.pressreader.android.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an activity that is drawn in the app's own theme (Theme.Pressreader) rather than the one
 * the manifest gives it. BaseActivity reads it when the activity is created.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ThemedActivity {
}
