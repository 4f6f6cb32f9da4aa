package ev.mana.wordeck.android;

public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131427328;

        public static int ic_launcher_round = 2131427329;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131558401;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Wordeck = 2131623978;
    }

    public static final class xml {
        private xml() {
        }

        public static int wordeck_widget_info = 2131755008;
    }
}
