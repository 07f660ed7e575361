/*
 * Operations the DAQ window calls on each of its tab panels.
 */
package daq;

/** A panel in a tab of the DAQ channel window. */
public interface DAQPanel {

    void stopTransfer();

    void receiveValues(int selector);

    void clearPanel();

    int getPanelType();

    void saveProfile(String filename);

    void loadProfile(String filename);
}
