/*
 * Abstract fragment base whose subclasses must implement search by keyword and type.
 */
package com.nordarex.yzvideo.yzvideo.fragment;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment{

    public abstract void search(String keyword, int type);

}
