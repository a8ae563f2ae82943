package com.fragmentmaster;

public final class R {
    public static final class attr {
        public static final int masterFragmentTheme = 0x7f0100e9;
    }

    public static final class id {
        public static final int internal_fragment_container = 0x7f0f0006;
    }

    public static final class styleable {
        public static final int[] FragmentMaster = {0x7f0100e9};
        public static final int FragmentMaster_masterFragmentTheme = 0;
    }
}
