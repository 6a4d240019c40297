package com.dalmevia.dalmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ChooserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;

	@Before
	public void startService() throws Exception {

		Path books = folder.getRoot().toPath();
		// Device.start takes a free port and sets the dalmevia.endpoint property, so it has to
		// come before any Chooser is opened.
		server = Device.start(books);
		// GOODBOOK has both ebooks and a cover, NOEBOOKS has only an image so the service answers
		// with its error, and EPUBONLY lacks the mobi.
		Device.book(books, "GOODBOOK", "book.epub", "book.mobi");
		// A real PNG is copied because Device.book writes each file's own name as its content, and
		// the cover has to decode into a BitmapDrawable.
		Files.copy(Paths.get("stubs/books/SAMPLE01/cover.png"), books.resolve("GOODBOOK/cover.png"));
		Device.book(books, "NOEBOOKS", "cover.png");
		Device.book(books, "EPUBONLY", "book.epub");

	}

	@After
	public void stopService() {

		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);

	}

	private Chooser open(String code) {

		// setup() takes the activity through create, start and resume, so the details are loaded
		// before the test looks at it.
		return Robolectric.buildActivity(Chooser.class, new Intent().putExtra(CodeInput.CODE, code)).setup().get();

	}

	@Test
	public void showsTheDeliveriesAndTheCover() {

		Chooser chooser = open("GOODBOOK");
		// Once the details have loaded, the progress view is hidden and the finished panel is
		// shown.
		assertEquals(View.GONE, chooser.findViewById(R.id.progress).getVisibility());
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.finished).getVisibility());
		assertTrue(((ImageView) chooser.findViewById(R.id.cover)).getDrawable() instanceof BitmapDrawable);

		// No manufacturer is set, so Download takes the epub. The service writes "&amp;" in its
		// links, so this expects Chooser to have turned it back into "&".
		Device.click(chooser, R.string.inputLabelDownload);
		String url = shadowOf(chooser).getNextStartedActivity().getStringExtra(Chooser.URL);
		assertTrue(url, url.endsWith("/book.epub?code=GOODBOOK&format=epub"));

	}

	@Test
	public void unknownCodesAndIncompleteDetailsCloseWithTheMessage() {

		// Each pair is a code and the error Chooser must hand back. UNKNOWN1 has no folder, so the
		// service returns 404. NOEBOOKS gets the service's own error text. EPUBONLY gets the
		// generic errorUnexpected string.
		String[][] cases = {
				{"UNKNOWN1", "This is not a valid code."},
				{"NOEBOOKS", "There is no ebook for this code yet."},
				{"EPUBONLY", RuntimeEnvironment.getApplication().getString(R.string.errorUnexpected)},
		};
		for (String[] c : cases) {
			Chooser chooser = open(c[0]);
			assertTrue(chooser.isFinishing());
			// Chooser cancels and puts the message under CodeInput.ERROR, for CodeInput to show.
			assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
			assertEquals(c[1], shadowOf(chooser).getResultIntent().getStringExtra(CodeInput.ERROR));
		}

	}

	@Test
	public void showsOnlyTheDeliveriesThatFit() {

		Chooser chooser = open("GOODBOOK");
		// With no reader apps installed, all four app buttons are hidden, including the Amazon
		// servers one.
		for (int button : new int[]{R.id.kindleAppButton, R.id.koboAppButton, R.id.nookAppButton, R.id.amazonServersButton}) {
			assertEquals(View.GONE, chooser.findViewById(button).getVisibility());
		}

		// Each install registers a launcher activity, so the package can be found and launched.
		Device.install("com.amazon.kindle");
		Device.install("com.kobobooks.android");
		Device.install("bn.ereader");
		chooser = open("GOODBOOK");
		for (int button : new int[]{R.id.kindleAppButton, R.id.koboAppButton, R.id.nookAppButton, R.id.amazonServersButton}) {
			assertEquals(View.VISIBLE, chooser.findViewById(button).getVisibility());
		}

		// On an Amazon device the Kindle app button stays, but the Amazon servers delivery is
		// hidden.
		ShadowBuild.setManufacturer("Amazon");
		chooser = open("GOODBOOK");
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.kindleAppButton).getVisibility());
		assertEquals(View.GONE, chooser.findViewById(R.id.amazonServersButton).getVisibility());

	}

	@Test
	public void deliveriesToMissingAppsAreRefused() {

		Chooser chooser = open("GOODBOOK");
		// The handlers are called directly with a null view, so the hidden buttons are bypassed.
		// Each one only toasts its not-installed error.
		chooser.sendToKindleApp(null);
		assertEquals(chooser.getString(R.string.errorKindleAppNotInstalled), ShadowToast.getTextOfLatestToast());
		chooser.sendToKoboApp(null);
		assertEquals(chooser.getString(R.string.errorKoboAppNotInstalled), ShadowToast.getTextOfLatestToast());
		chooser.sendToNookApp(null);
		assertEquals(chooser.getString(R.string.errorNookAppNotInstalled), ShadowToast.getTextOfLatestToast());
		chooser.sendToAmazonServers(null);
		assertEquals(chooser.getString(R.string.errorSendToKindleAppNotInstalled), ShadowToast.getTextOfLatestToast());
		// None of the four refused deliveries started an activity.
		assertNull(shadowOf(chooser).getNextStartedActivity());

	}
}
