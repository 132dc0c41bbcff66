package com.belvalix.redappsflyerrdk;

public final class R {

    public static final class string {
        public static final int appsFlyerId = 2131165204;
    }
}
