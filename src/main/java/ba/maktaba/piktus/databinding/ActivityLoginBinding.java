/*
 * Binds the login screen layout. inflate builds the tree from R.layout.activity_login, and bind
 * finds the banner container, image, progress bar and Google SignInButton under a RelativeLayout
 * root, throwing at once if any of them is absent. The object only holds references; showing
 * progress or handling the sign-in click is left to the caller through the public fields.
 */
package ba.maktaba.piktus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ba.maktaba.piktus.R;

import com.google.android.gms.common.SignInButton;

public final class ActivityLoginBinding implements ViewBinding {
	@NonNull
	private final RelativeLayout rootView;

	@NonNull
	public final LinearLayout bannerContainer;

	@NonNull
	public final ImageView imageView;

	@NonNull
	public final ProgressBar progressBar;

	@NonNull
	public final SignInButton signInButton;

	/**
	 * Reachable only through bind, after all four child views have been found.
	 */
	private ActivityLoginBinding(@NonNull final RelativeLayout rootView, @NonNull final LinearLayout bannerContainer, @NonNull final ImageView imageView, @NonNull final ProgressBar progressBar,
			@NonNull final SignInButton signInButton) {
		this.rootView = rootView;
		this.bannerContainer = bannerContainer;
		this.imageView = imageView;
		this.progressBar = progressBar;
		this.signInButton = signInButton;
	}

	@NonNull
	@Override
	public RelativeLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ActivityLoginBinding inflate(@NonNull final LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ActivityLoginBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent, final boolean attachToParent) {
		// Passing parent only supplies layout parameters; with attachToParent true, parent must
		// not be null or addView throws.
		final var root = inflater.inflate(R.layout.activity_login, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ActivityLoginBinding bind(@NonNull
										final View rootView) {
		// Updated before every lookup so the error below names whichever view was missing first;
		// lookups run in the order banner, image, progress bar, sign-in button.
		int id;
		missingId: {
			id = R.id.banner_container;
			final LinearLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
			if (bannerContainer == null) {
				break missingId;
			}

			id = R.id.imageView;
			final ImageView imageView = ViewBindings.findChildViewById(rootView, id);
			if (imageView == null) {
				break missingId;
			}

			id = R.id.progressBar;
			final ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
			if (progressBar == null) {
				break missingId;
			}

			id = R.id.signInButton;
			final SignInButton signInButton = ViewBindings.findChildViewById(rootView, id);
			if (signInButton == null) {
				break missingId;
			}

			// The root must be a RelativeLayout, matching the type that getRoot returns, or the
			// cast throws ClassCastException.
			return new ActivityLoginBinding((RelativeLayout) rootView, bannerContainer, imageView, progressBar, signInButton);
		}
		final var missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
