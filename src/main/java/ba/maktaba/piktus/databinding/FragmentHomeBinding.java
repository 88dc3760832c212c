/*
 * Binds the inflated fragment_home layout to typed fields. Both inflate overloads inflate the
 * layout without attaching it, add it to the parent themselves when asked, and then hand the root
 * to bind. bind looks up the one required child by ID and builds the binding. If that RecyclerView
 * child is missing, bind throws a NullPointerException naming the resource, so a layout edit that
 * drops or renames the ID fails here rather than at first use.
 */
package ba.maktaba.piktus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ba.maktaba.piktus.R;

/**
 * View binding for fragment_home. Its swipeToRefresh field and its root are the same
 * SwipeRefreshLayout object.
 */
public final class FragmentHomeBinding implements ViewBinding {
	@NonNull
	private final SwipeRefreshLayout rootView;

	@NonNull
	public final RecyclerView recylerView;

	@NonNull
	public final SwipeRefreshLayout swipeToRefresh;

	/**
	 * The constructor is private, so every instance comes through bind, which has already found
	 * the child view.
	 */
	private FragmentHomeBinding(@NonNull final SwipeRefreshLayout rootView, @NonNull final RecyclerView recylerView, @NonNull final SwipeRefreshLayout swipeToRefresh) {
		this.rootView = rootView;
		this.recylerView = recylerView;
		this.swipeToRefresh = swipeToRefresh;
	}

	@NonNull
	@Override
	public SwipeRefreshLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static FragmentHomeBinding inflate(@NonNull final LayoutInflater inflater) {
		// With a null parent the root's layout params are not resolved against any container.
		return inflate(inflater, null, false);
	}

	@NonNull
	public static FragmentHomeBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent, final boolean attachToParent) {
		// Inflating unattached and adding the view afterwards keeps the returned view the layout's
		// own root; passing true here would make inflate return the parent instead.
		final var root = inflater.inflate(R.layout.fragment_home, parent, false);
		// When attachToParent is true, parent must be non-null or addView throws.
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static FragmentHomeBinding bind(@NonNull
										final View rootView) {
		final int id;
		// The labelled block lets a failed lookup jump past the return to the shared error path,
		// with id already holding the ID that was not found.
		missingId: {
			id = R.id.recylerView;
			final RecyclerView recylerView = ViewBindings.findChildViewById(rootView, id);
			if (recylerView == null) {
				break missingId;
			}

			// The root view itself is the swipeToRefresh layout.
			final var swipeToRefresh = (SwipeRefreshLayout) rootView;
			// If rootView is not a SwipeRefreshLayout, the cast above throws ClassCastException
			// instead of the missing-view error below.
			return new FragmentHomeBinding(swipeToRefresh, recylerView, swipeToRefresh);
		}
		// getResourceName turns the numeric ID into its full package:type/name form for the
		// message, and throws Resources.NotFoundException for an ID unknown to those resources.
		final var missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
