package com.pellaTia.apptc20.social;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

// TODO(helper): not written yet
public class MessaggiAdapter extends BaseAdapter {
    @Override public int getCount() { return 0; }
    @Override public Object getItem(int i) { return null; }
    @Override public long getItemId(int i) { return i; }
    @Override public View getView(int i, View v, ViewGroup p) { return null; }
}
