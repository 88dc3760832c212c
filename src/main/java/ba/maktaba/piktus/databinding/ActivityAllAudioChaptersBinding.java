/*
 * Wraps the audio-chapters screen layout. inflate builds the view tree from
 * R.layout.activity_all_audio_chapters and passes it to bind. bind looks up nine child views by ID
 * and stores them with the root in final fields. Callers use getRoot as the content view and the
 * public fields to reach the playback buttons, seek bar, time labels, title text and list. Nothing
 * is reassigned after construction, so an instance keeps the same views for its whole life.
 */
package ba.maktaba.piktus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ba.maktaba.piktus.R;

public final class ActivityAllAudioChaptersBinding implements ViewBinding {
	@NonNull
	private final LinearLayout rootView;

	@NonNull
	public final Button btnNext;

	@NonNull
	public final Button btnPause;

	@NonNull
	public final Button btnPlay;

	@NonNull
	public final Button btnPrev;

	@NonNull
	public final TextView currentTimeTextView;

	@NonNull
	public final ListView offlineBooksListView;

	@NonNull
	public final SeekBar seekBar;

	@NonNull
	public final TextView textViewJinaLaKitabu;

	@NonNull
	public final TextView totalTimeTextView;

	/**
	 * Private so that an instance can only come from bind, which makes sure every argument was
	 * found and is non-null.
	 */
	private ActivityAllAudioChaptersBinding(@NonNull final LinearLayout rootView, @NonNull final Button btnNext, @NonNull final Button btnPause, @NonNull final Button btnPlay,
			@NonNull final Button btnPrev, @NonNull final TextView currentTimeTextView, @NonNull final ListView offlineBooksListView, @NonNull final SeekBar seekBar, @NonNull final TextView textViewJinaLaKitabu, @NonNull final TextView totalTimeTextView) {
		this.rootView = rootView;
		this.btnNext = btnNext;
		this.btnPause = btnPause;
		this.btnPlay = btnPlay;
		this.btnPrev = btnPrev;
		this.currentTimeTextView = currentTimeTextView;
		this.offlineBooksListView = offlineBooksListView;
		this.seekBar = seekBar;
		this.textViewJinaLaKitabu = textViewJinaLaKitabu;
		this.totalTimeTextView = totalTimeTextView;
	}

	@NonNull
	@Override
	public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ActivityAllAudioChaptersBinding inflate(@NonNull final LayoutInflater inflater) {
		// Inflates detached, with no parent to supply layout parameters, so the caller must add
		// getRoot to a container itself.
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ActivityAllAudioChaptersBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent, final boolean attachToParent) {
		// The parent is passed only so the root gets layout parameters from it; attaching happens
		// separately below, so parent must be non-null whenever attachToParent is true.
		final var root = inflater.inflate(R.layout.activity_all_audio_chapters, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ActivityAllAudioChaptersBinding bind(@NonNull
										final View rootView) {
		// Holds the ID being looked up at each step so that, after a break, the exception reports
		// the first view that was missing.
		int id;
		// Each lookup breaks out of this labelled block on null. Control reaches the return only
		// if all nine succeed; otherwise it falls through to the throw below.
		missingId: {
			id = R.id.btnNext;
			final Button btnNext = ViewBindings.findChildViewById(rootView, id);
			if (btnNext == null) {
				break missingId;
			}

			id = R.id.btnPause;
			final Button btnPause = ViewBindings.findChildViewById(rootView, id);
			if (btnPause == null) {
				break missingId;
			}

			id = R.id.btnPlay;
			final Button btnPlay = ViewBindings.findChildViewById(rootView, id);
			if (btnPlay == null) {
				break missingId;
			}

			id = R.id.btnPrev;
			final Button btnPrev = ViewBindings.findChildViewById(rootView, id);
			if (btnPrev == null) {
				break missingId;
			}

			id = R.id.currentTimeTextView;
			final TextView currentTimeTextView = ViewBindings.findChildViewById(rootView, id);
			if (currentTimeTextView == null) {
				break missingId;
			}

			id = R.id.offlineBooksListView;
			final ListView offlineBooksListView = ViewBindings.findChildViewById(rootView, id);
			if (offlineBooksListView == null) {
				break missingId;
			}

			id = R.id.seekBar;
			final SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
			if (seekBar == null) {
				break missingId;
			}

			id = R.id.textViewJinaLaKitabu;
			final TextView textViewJinaLaKitabu = ViewBindings.findChildViewById(rootView, id);
			if (textViewJinaLaKitabu == null) {
				break missingId;
			}

			id = R.id.totalTimeTextView;
			final TextView totalTimeTextView = ViewBindings.findChildViewById(rootView, id);
			if (totalTimeTextView == null) {
				break missingId;
			}

			// The root must itself be a LinearLayout; any other root type fails here with a
			// ClassCastException instead of the missing-view error.
			return new ActivityAllAudioChaptersBinding((LinearLayout) rootView, btnNext, btnPause, btnPlay, btnPrev, currentTimeTextView, offlineBooksListView, seekBar, textViewJinaLaKitabu, totalTimeTextView);
		}
		// Turns the numeric ID into its package:type/entry resource name, so the message names the
		// view rather than a number.
		final var missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
