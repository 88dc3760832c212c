/*
 * Binds the EPUB reader layout, whose LinearLayout root holds a single SwipeWebView. inflate
 * builds the tree from R.layout.activity_epub_reader, and bind checks that the book_web_view child
 * exists before exposing it as bookWebView.
 */
package ba.maktaba.piktus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ba.maktaba.piktus.EPUB.READER.SwipeWebView;
import ba.maktaba.piktus.R;

public final class ActivityEpubReaderBinding implements ViewBinding {
	@NonNull
	private final LinearLayout rootView;

	@NonNull
	public final SwipeWebView bookWebView;

	private ActivityEpubReaderBinding(@NonNull final LinearLayout rootView, @NonNull final SwipeWebView bookWebView) {
		this.rootView = rootView;
		this.bookWebView = bookWebView;
	}

	@NonNull
	@Override
	public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ActivityEpubReaderBinding inflate(@NonNull final LayoutInflater inflater) {
		// Detached inflation; the caller attaches getRoot itself.
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ActivityEpubReaderBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent, final boolean attachToParent) {
		// The parent only supplies layout parameters here; if attachToParent is true, parent must
		// be non-null or addView throws.
		final var root = inflater.inflate(R.layout.activity_epub_reader, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ActivityEpubReaderBinding bind(@NonNull
										final View rootView) {
		// Only one lookup happens, so the ID can be final, and it is always book_web_view when the
		// exception is thrown.
		final int id;
		missingId: {
			id = R.id.book_web_view;
			final SwipeWebView bookWebView = ViewBindings.findChildViewById(rootView, id);
			if (bookWebView == null) {
				break missingId;
			}

			// The cast fails with ClassCastException if the layout's root is not a LinearLayout.
			return new ActivityEpubReaderBinding((LinearLayout) rootView, bookWebView);
		}
		final var missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
