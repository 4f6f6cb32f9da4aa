package ev.mana.ondevice;

public final class R {
    private R() {
    }
}
