/*
 * Supplies a fixed keyboard focus order for the inrush settings controls reached through
 * mainPanel.currentInrushPanel. Moving forward runs from currentInrushCheck through the high
 * pairs, highPersIrated[i] then highIratedText[i] for i = 0..3. It continues through the low pairs
 * in the same pattern, then rmsTrendCheck and waveformTrendCheck, and wraps back to
 * currentInrushCheck. Every method reads mainPanel.currentInrushPanel at call time, so the order
 * always follows whichever inrush panel is current. mainPanel must be assigned before the policy
 * is queried.
 */
package com.melvanix.pqswing.configeditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

public class InrushFocusTraversalPolicy extends FocusTraversalPolicy {

    /**
     * Public and set from outside. Each lookup dereferences it, so if it is still null, any focus
     * query throws NullPointerException.
     */
    public TemplateEditorPanel mainPanel;
    @Override
    public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
        // Tests each chain member in turn with equals against the focused component and returns
        // that member's successor. Example: with focus on highIratedText[3], this branch matches
        // and focus moves to lowPersIrated[0]. waveformTrendCheck and any component outside the
        // chain fall to the final else and go to currentInrushCheck, which closes the cycle. A
        // null aComponent throws here.
        if(aComponent.equals(mainPanel.currentInrushPanel.currentInrushCheck))
           return mainPanel.currentInrushPanel.highPersIrated[0];
        else  if(aComponent.equals(mainPanel.currentInrushPanel.highPersIrated[0]))
           return mainPanel.currentInrushPanel.highIratedText[0];
        else  if(aComponent.equals(mainPanel.currentInrushPanel.highIratedText[0]))
           return mainPanel.currentInrushPanel.highPersIrated[1];
        else  if(aComponent.equals(mainPanel.currentInrushPanel.highPersIrated[1]))
            return mainPanel.currentInrushPanel.highIratedText[1];
        else  if(aComponent.equals(mainPanel.currentInrushPanel.highIratedText[1]))
            return mainPanel.currentInrushPanel.highPersIrated[2];
        else  if(aComponent.equals(mainPanel.currentInrushPanel.highPersIrated[2]))
            return mainPanel.currentInrushPanel.highIratedText[2];
        else  if(aComponent.equals(mainPanel.currentInrushPanel.highIratedText[2]))
            return mainPanel.currentInrushPanel.highPersIrated[3];
        else  if(aComponent.equals(mainPanel.currentInrushPanel.highPersIrated[3]))
            return mainPanel.currentInrushPanel.highIratedText[3];
        else  if(aComponent.equals(mainPanel.currentInrushPanel.highIratedText[3]))
            return mainPanel.currentInrushPanel.lowPersIrated[0];
        else  if(aComponent.equals(mainPanel.currentInrushPanel.lowPersIrated[0]))
            return mainPanel.currentInrushPanel.lowIratedText[0];
        else  if(aComponent.equals(mainPanel.currentInrushPanel.lowIratedText[0]))
            return mainPanel.currentInrushPanel.lowPersIrated[1];
        else  if(aComponent.equals(mainPanel.currentInrushPanel.lowPersIrated[1]))
            return mainPanel.currentInrushPanel.lowIratedText[1];
        else  if(aComponent.equals(mainPanel.currentInrushPanel.lowIratedText[1]))
            return mainPanel.currentInrushPanel.lowPersIrated[2];
        else  if(aComponent.equals(mainPanel.currentInrushPanel.lowPersIrated[2]))
            return mainPanel.currentInrushPanel.lowIratedText[2];
        else  if(aComponent.equals(mainPanel.currentInrushPanel.lowIratedText[2]))
            return mainPanel.currentInrushPanel.lowPersIrated[3];
        else  if(aComponent.equals(mainPanel.currentInrushPanel.lowPersIrated[3]))
            return mainPanel.currentInrushPanel.lowIratedText[3];
        else  if(aComponent.equals(mainPanel.currentInrushPanel.lowIratedText[3]))
            return mainPanel.currentInrushPanel.rmsTrendCheck;
        else  if(aComponent.equals(mainPanel.currentInrushPanel.rmsTrendCheck))
            return mainPanel.currentInrushPanel.waveformTrendCheck;
        else  return mainPanel.currentInrushPanel.currentInrushCheck;
    }

    @Override
    public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
        return aComponent;
    }

    /**
     * First and default both return the same field, highIratedText[0], not the first entry of
     * the forward chain. Last returns waveformTrendCheck, the final entry of the forward chain.
     */
    @Override
    public Component getDefaultComponent(Container focusCycleRoot) {
        return mainPanel.currentInrushPanel.highIratedText[0];
    }

    @Override
    public Component getLastComponent(Container focusCycleRoot) {
        return mainPanel.currentInrushPanel.waveformTrendCheck;
    }

    @Override
    public Component getFirstComponent(Container focusCycleRoot) {
        return mainPanel.currentInrushPanel.highIratedText[0];
    }
}
