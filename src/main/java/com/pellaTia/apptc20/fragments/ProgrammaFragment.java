package com.pellaTia.apptc20.fragments;

import android.app.Fragment;

// TODO(helper): not written yet
public class ProgrammaFragment extends Fragment {
}
