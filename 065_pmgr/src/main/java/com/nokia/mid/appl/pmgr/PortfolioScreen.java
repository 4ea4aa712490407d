/*
 * Drives each secondary screen of the portfolio manager: the constructor builds one screen chosen
 * by a type string, shows it on the MIDlet's display and registers this object as its command
 * listener. commandAction then routes each command to a handler by comparing the source
 * displayable by identity against the stored screen fields. Handlers read the entered text,
 * validate it, change the selected PortfolioEntry or the entry list, and return to the main
 * canvas, often through a timed alert. The portfolio field captures the selected entry once at
 * construction; the details, price update, edit and erase screens read it.
 */
package com.nokia.mid.appl.pmgr;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class PortfolioScreen implements CommandListener
{
    /**
     * Null when there are no entries, so the screens that dereference it need a non-empty
     * portfolio with a selection.
     */
    private PortfolioEntry portfolio;
    private Command backCommand;
    private Command okCommand;
    private Command searchCommand;
    private Command saveCommand;
    private TextBox priceBox;
    private Form detailsForm;
    private TextBox searchBox;
    private List resultList;
    private Form editForm;
    private Form eraseForm;
    private Form helpForm;
    private TextField nameField;
    private TextField tickerField;
    private TextField sharesField;
    private TextField priceField;
    private TextField amountField;
    private DateField dateField;
    /**
     * Copy of the edit form's type, "add" or "edit"; handleEditCommand consults it at save time to
     * choose between replacing the selected entry and adding a new one, and between keeping or
     * seeding the end date and current price.
     */
    private String mode;
    
    public PortfolioScreen(String type)
    {
        portfolio = PortfolioEntry.isEmpty() ? null : PortfolioEntry.getSelected();
        backCommand = new Command(LocalizedStrings.getString(5, null), Command.BACK, 0);
        okCommand = new Command(LocalizedStrings.getString(22, null), Command.SCREEN, 0);
        searchCommand = new Command(LocalizedStrings.getString(29, null), Command.SCREEN, 0);
        saveCommand = new Command(LocalizedStrings.getString(28, null), Command.SCREEN, 0);
        
        // A type string that matches no branch builds and shows nothing, leaving every screen
        // field null.
        if (type.compareTo("update_price") == 0) {
            showPriceUpdate();
        } else if (type.compareTo("details") == 0) {
            showDetails();
        } else if (type.compareTo("search") == 0) {
            showSearch();
        } else if (type.compareTo("edit") == 0) {
            showEditForm("edit");
        } else if (type.compareTo("add") == 0) {
            showEditForm("add");
        } else if (type.compareTo("erase") == 0) {
            showEraseConfirm();
        } else if (type.compareTo("instructions") == 0) {
            showInstructions();
        }
    }
    
    /**
     * Only the screen built by this object has a non-null field, so the identity checks pick
     * exactly one handler; commands from any other displayable fall through to the flag reset
     * alone.
     */
    public void commandAction(Command cmd, Displayable disp)
    {
        if (disp == priceBox) {
            handlePriceCommand(cmd);
        } else if (disp == detailsForm) {
            handleDetailsCommand(cmd);
        } else if (disp == searchBox) {
            handleSearchCommand(cmd);
        } else if (disp == resultList) {
            handleResultCommand(cmd);
        } else if (disp == editForm) {
            handleEditCommand(cmd);
        } else if (disp == eraseForm) {
            handleEraseCommand(cmd);
        } else if (disp == helpForm) {
            handleInstructionsCommand(cmd);
        }
        // Cleared after every command, whichever screen or branch handled it, including branches
        // that leave an alert on screen.
        PortfolioCanvas.actionTicker = false;
    }
    
    
    private void showPriceUpdate()
    {
        // Limited to 7 characters and prefilled with the current price, so the user edits the
        // existing value rather than retyping it.
        priceBox = new TextBox(LocalizedStrings.getString(8, null), portfolio.formatCurrentPrice(), 7, TextField.ANY);
        priceBox.addCommand(okCommand);
        priceBox.addCommand(backCommand);
        priceBox.setCommandListener(this);
        PortfolioMgrMIDlet.display.setCurrent(priceBox);
    }
    
    private void showDetails()
    {
        detailsForm = new Form(PortfolioEntry.sanitizeText(portfolio.getName()));
        
        // a longer gain text uses a different layout
        int gainFormat = portfolio.formatGain().length() < 9 ? 35 : 36;
        // Arguments are positional and must match the placeholders of strings 35 and 36: code,
        // return percent, tag, gain, tag, current price, end date, tag, buy price, quantity, start
        // date. For example, a gain text of 8 characters selects 35, while one of 9 or more
        // selects 36.
        detailsForm.append(LocalizedStrings.getString(gainFormat, new String[] {
                PortfolioEntry.sanitizeText(portfolio.getCode()), portfolio.formatReturnPercent(), 
                PortfolioEntry.sanitizeText(portfolio.getTag()), portfolio.formatGain(), PortfolioEntry.sanitizeText(portfolio.getTag()),
                portfolio.formatCurrentPrice(), portfolio.formatEndDate(), PortfolioEntry.sanitizeText(portfolio.getTag()),
                portfolio.formatBuyPrice(), Long.toString(portfolio.getQuantity()), portfolio.formatStartDate() }));
        detailsForm.addCommand(backCommand);
        detailsForm.setCommandListener(this);
        PortfolioMgrMIDlet.display.setCurrent(detailsForm);
    }
    
    
    private void showSearch()
    {
        // Prefix entry of up to 12 characters, starting empty.
        searchBox = new TextBox(LocalizedStrings.getString(32, null), null, 12, TextField.ANY);
        searchBox.addCommand(searchCommand);
        searchBox.addCommand(backCommand);
        searchBox.setCommandListener(this);
        PortfolioMgrMIDlet.display.setCurrent(searchBox);
    }
    
    private void showEditForm(String type)
    {
        // Fields are created fresh on every call and kept as members because handleEditCommand and
        // hasEmptyField read them when Save is pressed.
        nameField = new TextField(LocalizedStrings.getString(2, null), null, 12, TextField.ANY);
        tickerField = new TextField(LocalizedStrings.getString(6, null), null, 12, TextField.ANY);
        sharesField = new TextField(LocalizedStrings.getString(7, null), null, 3, TextField.ANY);
        priceField = new TextField(LocalizedStrings.getString(24, null), null, 7, TextField.ANY);
        amountField = new TextField(LocalizedStrings.getString(21, null), null, 8, TextField.NUMERIC);
        dateField = new DateField(LocalizedStrings.getString(23, null), DateField.DATE);
        
        mode = new String(type);
        
        // When adding to a full portfolio only a warning is shown and editForm stays null;
        // setCurrent with a lone alert returns to the screen shown before it once the 3000 ms
        // timeout ends.
        if (type.compareTo("add") == 0 && PortfolioEntry.isFull()) {
        	Alert alert = new Alert( null, LocalizedStrings.getString(19, null), null, AlertType.WARNING );
        	alert.setTimeout(3000);
        	PortfolioMgrMIDlet.display.setCurrent(alert);
        	PortfolioCanvas.actionTicker = false;
        } else {
            editForm = new Form(type.compareTo("add") == 0 ? 
            				LocalizedStrings.getString(37, null) : PortfolioEntry.sanitizeText(portfolio.getName()));
            editForm.append(nameField);
            editForm.append(tickerField);
            editForm.append(sharesField);
            editForm.append(priceField);
            editForm.append(amountField);
            editForm.append(dateField);
            editForm.addCommand(saveCommand);
            editForm.addCommand(backCommand);
            editForm.setCommandListener(this);
            // Edit prefills every field from the selected entry, with sharesField taking the
            // entry's tag; add leaves them blank, so Save is rejected until all are filled.
            if (type.compareTo("edit") == 0) {
                nameField.setString(portfolio.getName());
                tickerField.setString(portfolio.getCode());
                sharesField.setString(portfolio.getTag());
                priceField.setString(portfolio.formatBuyPrice());
                amountField.setString(String.valueOf(portfolio.getQuantity()));
                dateField.setDate(portfolio.getStartDate());
            }
            PortfolioMgrMIDlet.display.setCurrent(editForm);
        }
    }
    
    private void showEraseConfirm()
    {
        eraseForm = new Form(null);
        eraseForm.append(LocalizedStrings.getString(15, new String[] { PortfolioEntry.sanitizeText(portfolio.getName())}));
        eraseForm.addCommand(okCommand);
        eraseForm.addCommand(backCommand);
        eraseForm.setCommandListener(this);
        PortfolioMgrMIDlet.display.setCurrent(eraseForm);
    }
    
    
    private void showInstructions()
    {
        helpForm = new Form(LocalizedStrings.getString(18, null));
        helpForm.append(LocalizedStrings.getString(3, null));
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
        PortfolioMgrMIDlet.display.setCurrent(helpForm);
    }
    
    
    private void handlePriceCommand(Command cmd)
    {
        if ( cmd == okCommand ) {
            // parsePrice signals unreadable text with -1; on failure the alert falls back to
            // priceBox so the text can be corrected, and on success the price is stored with the
            // current time as its end date before the canvas is redrawn.
            long newPrice = PortfolioEntry.parsePrice(priceBox.getString());
            if ( isParseFailure(newPrice) ) {
                Alert alert = new Alert( null, LocalizedStrings.getString(26, null), null, AlertType.ERROR );
                alert.setTimeout(3000);
                PortfolioMgrMIDlet.display.setCurrent(alert);
            } else {
                portfolio.setCurrentPrice(newPrice);
                portfolio.setEndDateNow();
                PortfolioMgrMIDlet.canvas.repaint();
                PortfolioMgrMIDlet.display.setCurrent(PortfolioMgrMIDlet.canvas);
            }
        } else if ( cmd == backCommand ) {
            PortfolioMgrMIDlet.display.setCurrent(PortfolioMgrMIDlet.canvas);
        }
    }
    
    private void handleDetailsCommand(Command cmd)
    {
        // Only Back is attached to the details form, so any command simply returns to the canvas.
        PortfolioMgrMIDlet.display.setCurrent(PortfolioMgrMIDlet.canvas);
    }
    
    private void handleSearchCommand(Command cmd)
    {
        if ( cmd == searchCommand ) {
            // A null result means no entry name starts with the typed text; the info alert then
            // falls back to searchBox.
            String[] names = PortfolioEntry.findNamesWithPrefix(searchBox.getString());
            if ( names == null ) {
                Alert alert = new Alert( null, LocalizedStrings.getString(20, null), null, AlertType.INFO );
                alert.setTimeout(3000);
                PortfolioMgrMIDlet.display.setCurrent(alert);
            } else {
                resultList = new List(LocalizedStrings.getString(30, null), List.IMPLICIT, names, null);
                resultList.addCommand(backCommand);
                resultList.setCommandListener(this);
                PortfolioMgrMIDlet.display.setCurrent(resultList);
            }
        } else if ( cmd == backCommand ) {
            PortfolioMgrMIDlet.display.setCurrent(PortfolioMgrMIDlet.canvas);
        }
    }
    
    private void handleResultCommand(Command cmd)
    {
        // An IMPLICIT list reports a row choice as List.SELECT_COMMAND; the chosen row's text is
        // the entry name passed to selectByName.
        if ( cmd == List.SELECT_COMMAND ) {
            PortfolioEntry.selectByName(resultList.getString(resultList.getSelectedIndex()));
            PortfolioMgrMIDlet.canvas.repaint();
            PortfolioMgrMIDlet.display.setCurrent(PortfolioMgrMIDlet.canvas);
        } else if ( cmd == backCommand ) {
            // Back goes to the search box, which still holds the typed prefix, rather than to the
            // canvas.
            PortfolioMgrMIDlet.display.setCurrent(searchBox);
        }
    }
    
    private void handleEditCommand(Command cmd)
    {
        if ( cmd == saveCommand ) {
            // Validation runs in two steps, emptiness first and then the buy price; either failure
            // shows an alert and leaves the form and its input intact.
            if (hasEmptyField()) {
            	Alert alert = new Alert( null, LocalizedStrings.getString(38, null), null, AlertType.ERROR );
            	alert.setTimeout(3000);
            	PortfolioMgrMIDlet.display.setCurrent(alert);
            } else {
                long buyPrice = PortfolioEntry.parsePriceOrMinusOne(priceField.getString());
                if ( isParseFailure(buyPrice) ) {
                    Alert alert = new Alert( null, LocalizedStrings.getString(25, null), null, AlertType.ERROR );
                    alert.setTimeout(3000);
                    PortfolioMgrMIDlet.display.setCurrent(alert);
                } else {
                    // In edit mode the end date and current price carry over from the entry being
                    // replaced; in add mode they are seeded from the purchase date and buy price,
                    // so a new entry starts with equal buy and current prices. The amount is
                    // stored as its absolute value, so "-50" becomes 50.
                    PortfolioEntry newEntry = new PortfolioEntry(
                            nameField.getString(),
                            tickerField.getString(),
                            sharesField.getString(),
                            Math.abs(Long.parseLong(amountField.getString())),
                            dateField.getDate(),
                            mode.compareTo("edit") == 0 ? portfolio.getEndDate() : dateField.getDate(),
                            buyPrice,
                            mode.compareTo("edit") == 0 ? portfolio.getCurrentPrice() : buyPrice);
                    if (mode.compareTo("edit") == 0) {
                        PortfolioEntry.replaceSelected(newEntry);
                    } else {
                        PortfolioEntry.addEntry(newEntry);
                    }
                    // The message names the field text rather than the stored entry.
                    Alert alert = new Alert( null, LocalizedStrings.getString(34,
                             new String[] { PortfolioEntry.sanitizeText(nameField.getString())}), null, AlertType.CONFIRMATION );
                    alert.setTimeout(1500);
                    // Refresh runs before the alert so the canvas reflects the changed list, and
                    // the two-argument setCurrent shows the canvas once the 1500 ms alert ends.
                    PortfolioMgrMIDlet.canvas.refresh();
                    PortfolioMgrMIDlet.display.setCurrent(alert, PortfolioMgrMIDlet.canvas);
                }
            }
        } else if ( cmd == backCommand ) {
            PortfolioMgrMIDlet.display.setCurrent(PortfolioMgrMIDlet.canvas);
        }
    }
    
    private void handleEraseCommand(Command cmd)
    {
        if ( cmd == okCommand ) {
            // The name is captured before removeSelected so the confirmation can still name the
            // erased entry.
            String erasedName = PortfolioEntry.sanitizeText(portfolio.getName());
            PortfolioEntry.removeSelected();
            Alert alert = new Alert( null, LocalizedStrings.getString(33,
                     new String[] { erasedName }), null, AlertType.CONFIRMATION );
            alert.setTimeout(1500);
            PortfolioMgrMIDlet.canvas.refresh();
            PortfolioMgrMIDlet.display.setCurrent(alert, PortfolioMgrMIDlet.canvas);
        } else if ( cmd == backCommand ) {
            PortfolioMgrMIDlet.display.setCurrent(PortfolioMgrMIDlet.canvas);
        }
    }
    
    
    private void handleInstructionsCommand(Command cmd)
    {
        // Only Back is attached to the help form, so any command returns to the canvas.
        PortfolioMgrMIDlet.display.setCurrent(PortfolioMgrMIDlet.canvas);
    }
    
    
    private boolean hasEmptyField()
    {
        // A blank text field or an unset date counts as empty; text made only of spaces still
        // passes.
        return nameField.getString().length() == 0 || tickerField.getString().length() == 0 ||
            sharesField.getString().length() == 0 || priceField.getString().length() == 0 ||
            amountField.getString().length() == 0 || dateField.getDate() == null;
    }
    
    // the price parsers return -1 for invalid input
    private boolean isParseFailure(long value)
    {
        return value == -1;
    }
}
