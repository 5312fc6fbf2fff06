/*
 * An empty fragment that only runs the base class creation step.
 */
package com.quavotec.lottopicker;

import android.app.Fragment;
import android.os.Bundle;

public class RollerFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
