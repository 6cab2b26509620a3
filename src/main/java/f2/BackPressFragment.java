package f2;

/** A screen's fragment that handles back itself; false lets the screen go back. */
public interface BackPressFragment {
    boolean handleBackPress();
}
