// Stand-in for JGoodies UIF's com.jgoodies.swing.panels.CardPanel (not on Maven Central): a panel
// that shows one of its components at a time.
package com.jgoodies.swing.panels;

import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JPanel;

public class CardPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final CardLayout cards = new CardLayout();

    public CardPanel() {
        setLayout(cards);
    }

    /** Shows the card, adding it first if it is not one of this panel's cards. */
    public void showCard(Component card) {
        if (card.getParent() != this) add(card, String.valueOf(System.identityHashCode(card)));
        cards.show(this, String.valueOf(System.identityHashCode(card)));
    }

    public Component getVisibleCard() {
        for (Component c : getComponents())
            if (c.isVisible()) return c;
        return null;
    }
}
