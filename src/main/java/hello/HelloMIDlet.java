package hello;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import javax.microedition.midlet.MIDlet;

/**
 * The HelloMIDlet class serves as the midlet class framework for the Hello MIDP
 * sample.
 *
 */
public class HelloMIDlet extends MIDlet implements CommandListener
{

    /**
     * Set by pauseApp so the next startApp resumes instead of building the UI again.
     */
    private boolean midletPaused = false;
    private Command exitCommand;
    private Form welcomeForm;
    private StringItem helloItem;

    /**
     * Shows the welcome form.
     */
    public void startMIDlet()
    {
        // A null alert shows the form at once; getForm builds it on first use.
        switchDisplayable(null, getForm());
    }

    /**
     * Called when MIDlet is resumed.
     */
    public void resumeMIDlet()
    {
    }

    /**
     * Switches a current displayable in a display. The <code>display</code>
     * instance is taken from <code>getDisplay</code> method. This method is
     * used by all actions in the design for switching displayable.
     *
     * @param alert the Alert which is temporarily set to the display; if
     * <code>null</code>, then <code>nextDisplayable</code> is set immediately
     * @param nextDisplayable the Displayable to be set
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable)
    {
        Display display = getDisplay();
        if (alert == null)
        {
            display.setCurrent(nextDisplayable);
        }
        else
        {
            // The alert is shown first and nextDisplayable becomes current once the alert is
            // dismissed.
            display.setCurrent(alert, nextDisplayable);
        }
    }

    /**
     * Called by a system to indicated that a command has been invoked on a
     * particular displayable.
     *
     * @param command the Command that ws invoked
     * @param displayable the Displayable where the command was invoked
     */
    public void commandAction(Command command, Displayable displayable)
    {
        // Matches by identity, so only the exit command on the welcome form acts; every other
        // command is ignored.
        if (displayable == welcomeForm)
        {
            if (command == exitCommand)
            {
                exitMIDlet();
            }
        }
    }

    /**
     * Returns an initiliazed instance of exitCommand component.
     *
     * @return the initialized component instance
     */
    public Command getExitCommand()
    {
        // Built once and reused, so the == test in commandAction matches the command added to the
        // form.
        if (exitCommand == null)
        {
            exitCommand = new Command("Exit", Command.EXIT, 0);
        }
        return exitCommand;
    }

    /**
     * Returns an initiliazed instance of welcomeForm component.
     *
     * @return the initialized component instance
     */
    public Form getForm()
    {
        if (welcomeForm == null)
        {
            welcomeForm = new Form("Welcome", new Item[]
                    {
                        getStringItem()
            });
            welcomeForm.addCommand(getExitCommand());
            // Without this listener, commandAction never receives the exit command.
            welcomeForm.setCommandListener(this);
        }
        return welcomeForm;
    }

    /**
     * Returns an initiliazed instance of helloItem component.
     *
     * @return the initialized component instance
     */
    public StringItem getStringItem()
    {
        if (helloItem == null)
        {
            helloItem = new StringItem("Hello", "Hello, World!");
        }
        return helloItem;
    }

    /**
     * Returns a display instance.
     *
     * @return the display instance.
     */
    public Display getDisplay()
    {
        return Display.getDisplay(this);
    }

    /**
     * Exits MIDlet.
     */
    public void exitMIDlet()
    {
        switchDisplayable(null, null);
        // notifyDestroyed does not lead to a destroyApp call, so cleanup is run here first.
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Called when MIDlet is started. Checks whether the MIDlet have been
     * already started and initialize/starts or resumes the MIDlet.
     */
    public void startApp()
    {
        if (midletPaused)
        {
            resumeMIDlet();
        }
        else
        {
            startMIDlet();
        }
        // Cleared so a later startApp without a pause in between goes through startMIDlet.
        midletPaused = false;
    }

    /**
     * Called when MIDlet is paused.
     */
    public void pauseApp()
    {
        midletPaused = true;
    }

    /**
     * Called to signal the MIDlet to terminate.
     *
     * @param unconditional if true, then the MIDlet has to be unconditionally
     * terminated and all resources has to be released.
     */
    public void destroyApp(boolean unconditional)
    {
    }
}
