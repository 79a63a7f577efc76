package tw.melmemex.utils.fragment;

import android.support.v4.app.Fragment;

/** The map module's fragments are support fragments. */
public abstract class BaseFragment extends Fragment {
}
