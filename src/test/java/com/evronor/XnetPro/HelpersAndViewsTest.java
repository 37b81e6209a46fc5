/*
 * Builds each subject directly in the Robolectric application or a bare Activity and checks one
 * visible effect. That effect is an outgoing intent, a Glide setting, an adapter, focus, or the
 * rectangles a view paints. drawScrim lays out a layout of fixed size, applies fixed insets and
 * captures what it draws with a recording Canvas, so the expected rectangles can be worked out by
 * hand.
 */
package com.evronor.XnetPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersAndViewsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void runIntentOpensMailComposerWithResourceValues() {
		// The expected values come from the same string resources, so the test follows whatever
		// text they hold.
		new Email17544().runIntent(app);

		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto", intent.getData().getScheme());
		// For a mailto URI the scheme-specific part is the address.
		assertEquals(app.getString(R.string.Email17544_address), intent.getData().getSchemeSpecificPart());
		assertEquals(app.getString(R.string.Email17544_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(app.getString(R.string.Email17544_text), intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void glideFindsConfigurationInManifestAndDecodesArgb8888() {
		// ManifestParser returns the GlideModules declared as meta-data in the manifest; exactly
		// one is expected.
		List<GlideModule> modules = new ManifestParser(app).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
		// Building the Glide singleton applies the module, and the setting is read back through
		// its private decodeFormat field.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(app), "decodeFormat"));
	}

	@Test
	public void detachedRecyclerHasNoAdapter() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		activity.setContentView(recycler);
		recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) { return null; }
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
			public int getItemCount() { return 0; }
		});
		assertNotNull(recycler.getAdapter());

		((ViewGroup) recycler.getParent()).removeView(recycler);
		// Leaving the view tree detaches the recycler, and it drops its adapter.
		assertNull(recycler.getAdapter());
	}

	@Test
	public void trackTitleReportsFocusWhileAnotherViewHoldsIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout content = new LinearLayout(activity);
		activity.getLayoutInflater().inflate(R.layout.radio_controls, content);
		EditText other = new EditText(activity);
		content.addView(other);
		activity.setContentView(content);

		assertTrue(other.requestFocus());
		assertTrue(other.isFocused());
		// Only one view can hold real focus, so the title's isFocused answer here must come from
		// the view itself.
		assertTrue(content.findViewById(R.id.track_title).isFocused());
	}

	@Test
	public void scrimDrawsOverTheInsetStripsOnlyWithDrawable() {
		// The top strip spans 0..10 across the width, the bottom runs from 200-20=180 to 200, then
		// left 0..5 and right 100-6=94..100 lie between them, in that order.
		assertEquals(Arrays.asList(new Rect(0, 0, 100, 10), new Rect(0, 180, 100, 200),
				new Rect(0, 10, 5, 180), new Rect(94, 10, 100, 180)), drawScrim("#FF00FF00"));
		// Without insetForeground nothing is drawn.
		assertEquals(Arrays.asList(), drawScrim(null));
	}

	/** The rectangles a 100x200 scrim layout with insets left 5, top 10, right 6, bottom 20 fills. */
	private List<Rect> drawScrim(String insetForeground) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
		if (insetForeground != null) attrs.addAttribute(R.attr.insetForeground, insetForeground);
		ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(app, attrs.build());
		layout.layout(0, 0, 100, 200);
		// fitSystemWindows on this layout reports the insets as consumed.
		assertTrue(layout.fitSystemWindows(new Rect(5, 10, 6, 20)));

		List<Rect> filled = new ArrayList<>();
		// A Canvas that only records rectangles; all other drawing is ignored.
		layout.draw(new Canvas() {
			@Override
			public void drawRect(Rect r, Paint paint) {
				filled.add(new Rect(r));
			}
		});
		return filled;
	}
}
