package it.selvitro.core;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int coastline_art = 2131165331;
        public static int plane_marker = 2131165464;
        public static int train_marker = 2131165720;

        private drawable() {
        }
    }
}
