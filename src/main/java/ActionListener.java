/**
 * Receives the choice made in a PopupPanel and answers with the screen to show next, or null to
 * stay.
 */
public interface ActionListener {
    public MenuScreen onAction(int choice, PopupPanel source);
}
