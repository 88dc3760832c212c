/*
 * Binds the main screen layout, a ConstraintLayout root holding a BottomNavigationView. inflate
 * builds it from R.layout.activity_main, and bind exposes the navigation bar as navView, with
 * container and getRoot both returning the root.
 */
package ba.maktaba.piktus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ba.maktaba.piktus.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class ActivityMainBinding implements ViewBinding {
	@NonNull
	private final ConstraintLayout rootView;

	@NonNull
	public final ConstraintLayout container;

	@NonNull
	public final BottomNavigationView navView;

	/**
	 * bind passes the same instance as rootView and container, so either one can be used to add or
	 * find views.
	 */
	private ActivityMainBinding(@NonNull final ConstraintLayout rootView, @NonNull final ConstraintLayout container, @NonNull final BottomNavigationView navView) {
		this.rootView = rootView;
		this.container = container;
		this.navView = navView;
	}

	@NonNull
	@Override
	public ConstraintLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ActivityMainBinding inflate(@NonNull final LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ActivityMainBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent, final boolean attachToParent) {
		final var root = inflater.inflate(R.layout.activity_main, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ActivityMainBinding bind(@NonNull
										final View rootView) {
		// Final because nav_view is the only lookup, so the exception always reports that ID.
		final int id;
		missingId: {
			// The root view itself is the container.
			final var container = (ConstraintLayout) rootView;

			id = R.id.nav_view;
			final BottomNavigationView navView = ViewBindings.findChildViewById(rootView, id);
			if (navView == null) {
				break missingId;
			}

			// The root is cast a second time here; a root that is not a ConstraintLayout has
			// already failed with ClassCastException at the container cast, before nav_view was
			// checked.
			return new ActivityMainBinding((ConstraintLayout) rootView, container, navView);
		}
		final var missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
