package com.belvalix.redumsdk;

public final class R {

    public static final class string {

        public static final int um_country_list = 0x7F070016;

        public static final int um_weight_list = 0x7F070017;

        public static final int um_channel_list = 0x7F070018;

        public static final int um_type = 0x7F070015;
    }
}
