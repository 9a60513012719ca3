/*
 * Shows the score of the game held by the menu canvas, above a name field of up to 20 characters
 * of any kind. OK calls showMenu; any other command does nothing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Shown after GAME OVER: the player's score and a field for the name. OK returns to the menu.
 */
public final class NameEntryForm extends Form implements CommandListener {

    private final GameMIDlet midlet;
    private final Command okCommand;

    public NameEntryForm(final String title, final MainCanvas canvas, final GameMIDlet midlet) {
        super(title);
        this.midlet = midlet;
        // The score is turned into a string once, here, so later changes to it do not show on the
        // form.
        this.append(new StringItem("Score:", String.valueOf(canvas.getExitHandler().score)));
        this.append(new TextField("Name:", "", 20, TextField.ANY));
        this.okCommand = new Command("OK", Command.OK, 1);
        this.addCommand(this.okCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.okCommand) {
            this.midlet.showMenu();
        }
    }
}
