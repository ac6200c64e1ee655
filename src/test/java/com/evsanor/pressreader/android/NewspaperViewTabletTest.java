/*
 * Runs the reader on a large landscape screen against the stub server and checks that an issue
 * opens in the double-page view. A swipe must then reach the spread of pages 2 and 3, sized to fit
 * the screen, and the mode menu item must switch to single pages. The choice is checked again
 * after the activity finishes and the same issue is opened anew, so it has to outlive the
 * activity. Server start-up, download, swipe, idle and screenshot come from NewspaperViewTest. The
 * local open helper goes through the library's issue open, so the reader starts from the intent
 * the app fired.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.newspaperview.ArticleBox;
import com.evsanor.pressreader.android.newspaperview.DoublePageNewspaperView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import server.StubServer;

/**
 * The reader on a tablet in landscape, where pages show single or in spreads. DisplayUtils keeps
 * the screen size of the first test that reads it in a sandbox, so this class gets a sandbox of
 * its own (instrumentedPackages makes Robolectric build one).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "large-land", instrumentedPackages = "com.evsanor.pressreader.android.core.utils")
public class NewspaperViewTabletTest {

    @Test
    public void singleAndDoublePagesToggleAndTheChoiceStaysWithTheTitle() throws Exception {
        StubServer server = NewspaperViewTest.startServer();
        try {
            LibraryIssue issue = NewspaperViewTest.download(server, "1001", "2024-05-10");
            // The helper returns the controller only once pages are laid out, so the render view
            // checks below see a built spread.
            NewspaperView reader = open(issue).get();
            assertTrue(reader.currentRenderView() instanceof DoublePageNewspaperView);
            NewspaperViewTest.swipe(reader.currentRenderView());
            assertEquals("Page 2 - 3 of 4", pages(reader));
            // the spread fills the view's width or the height between the bars
            List<ArticleBox> spread = reader.currentRenderView().getDisplayBox().getPageBoxes();
            // Width spans from the left page's left edge to the right page's right edge, so it
            // covers the whole spread.
            float width = spread.get(1).rect.right - spread.get(0).rect.left;
            // The first-page test places a page 2 px below the action bar and 2 px above the
            // slider, hence the 4 px taken off besides both bar heights.
            int height = reader.currentRenderView().getHeight() - reader.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material)
                    - reader.getResources().getDimensionPixelSize(R.dimen.slider_sections_height) - 4;
            // Either fit passes within 1 px, because which side limits the spread depends on the
            // page's shape against the view's.
            assertTrue(Math.abs(width - reader.currentRenderView().getWidth()) < 1 || Math.abs(spread.get(0).rect.height() - height) < 1);
            NewspaperViewTest.screenshot(reader, "target/reader-double.png");

            shadowOf(reader).clickMenuItem(R.id.menu_mode);
            NewspaperViewTest.idle();
            assertTrue(reader.isSinglePage());
            assertEquals("Page 2 of 4", pages(reader));
            NewspaperViewTest.screenshot(reader, "target/reader-single.png");
            // Finishing and reopening the same issue shows the single-page choice is stored, not
            // only held by this activity.
            reader.finish();

            ActivityController<NewspaperView> again = open(issue);
            assertTrue(again.get().isSinglePage());
            shadowOf(again.get()).clickMenuItem(R.id.menu_mode);
            NewspaperViewTest.idle();
            assertFalse(again.get().isSinglePage());
        } finally {
            server.stop();
        }
    }

    /**
     * Opening the library issue starts the reader through the app, and the intent it fired is then
     * built into a set-up reader.
     */
    private static ActivityController<NewspaperView> open(LibraryIssue issue) throws Exception {
        issue.open();
        return NewspaperViewTest.open(shadowOf(PressReaderApp.App).getNextStartedActivity());
    }

    private static String pages(NewspaperView reader) {
        // The page count is read from the custom action bar view, not the subtitle the phone test
        // checks.
        return ((TextView) reader.getSupportActionBar().getCustomView().findViewById(R.id.pages)).getText().toString();
    }
}
