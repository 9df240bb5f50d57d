package com.zenderel.ghostchat;

public final class R
{
    private R() {}

    public static final class drawable
    {
        private drawable() {}

        public static int ic_calc = 2130771968;
        public static int ic_ghost = 2130771969;
        public static int ic_notes = 2130771970;
        public static int ic_weather = 2130771971;
    }
}
