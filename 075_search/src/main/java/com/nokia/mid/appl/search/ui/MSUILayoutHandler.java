/*
 * Turns trees of MSUIComponent layout templates into resolved component copies and list items.
 * buildMSUIComponent walks a template and keeps only children whose layout string matches. It
 * copies each kept child under a target component and fills text, URLs, images and contact fields
 * from a Hashtable of result values through getRefValue. buildServiceproviderItem walks a
 * component tree and appends one CustomList item per leaf, while collecting SearchProviderItems in
 * the shared items vector. Static helpers find a visible component of a type, build a title item,
 * and add a single component's text or image to a preview Form.
 */
package com.nokia.mid.appl.search.ui;

import com.nokia.mid.appl.search.cm.ImageChain;
import com.nokia.mid.appl.search.plugins.MSPlugin;
import com.nokia.mid.appl.search.ui.list.CustomList;
import com.nokia.mid.appl.search.ui.views.ResultView;
import com.nokia.mid.appl.search.util.MSPIMContact;
import com.nokia.mid.appl.search.util.SystemLocals;
import com.nokia.mid.appl.search.util.TextWrapUtil;
import com.nokia.mid.appl.search.util.UiTexts;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * Handles the building of layout and rendering information
 * MSUIComponents for the ServiceProviderItems.
 */
public class MSUILayoutHandler {
    /**
     * Supplies the id and the referencesToParse list that getRefValue uses to decide how to treat
     * unresolved quoted pieces.
     */
    private MSPlugin plugin;
    //Search provider items built so far
    private Vector items = new Vector(5);
    //This is chain that gets the corresponding icons for resultRef of MSUIImages
    ImageChain imageChain;
    

    public MSUILayoutHandler(MSPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A null chain is ignored and the previous one is kept; buildMSUIComponent needs a chain here
     * before it copies a type 105 image that has no image of its own.
     */
    public void setImageChain(ImageChain chain) {
        if (chain != null) {
            imageChain = chain;
        }
    }

    /**
     * Builds the list items recursively, according to the MSUIComponent structure.
     * @param rootComponent a reference MSUIComponent, usually the root
     * @param parentList a reference to a serviceProviderList
     * @param componentRole 1 appends all items, 2 leaves out text boxes
     */
    public Vector buildServiceproviderItem(MSUIComponent rootComponent, CustomList parentList, int componentRole) {
        // Children are handled in order, and every type not listed below counts as a container and
        // is searched with the same list and role, so items are appended depth first in template
        // order.
        int childrenCount = rootComponent.getChildrenCount();
        for (int i = 0; i < childrenCount; i++) {
            MSUIComponent childComp = rootComponent.getChildrenAt(i);
            int type = childComp.getType();
            if (type == 108) {
                MSUIComponent searchProvider = childComp;
                SearchProviderItem item = null;
                // The item receives the list's pixel size, then the component's own width and
                // height through setSizeInPercents.
                item = new SearchProviderItem(searchProvider, parentList.getWidth(),
                        parentList.getHeight(), null);
                item.setSizeInPercents(searchProvider.getWidth(), searchProvider.getHeight());
                searchProvider.updatePos();
                item.setFocusable(searchProvider.isFocusable());
                // Recorded in items whether or not it ends up in the list.
                items.addElement(item);
                int subItemHeight = item.getPrefContentHeight(0);
                // A preferred content height of exactly 1 keeps the item out of the list, but it
                // is still stored in items and still receives background images below.
                if (subItemHeight != 1) {
                    parentList.append(item);
                }
                // The root's image is set first and the provider's own image second, so when both
                // exist the provider's wins; the unfocused pair below follows the same order.
                if (rootComponent.getLayoutBackgroundImage() != null) {
                    item.setFocusedBackgroundImage(rootComponent.getLayoutBackgroundImage());
                }
                if (searchProvider.getLayoutBackgroundImage() != null) {
                    item.setFocusedBackgroundImage(searchProvider.getLayoutBackgroundImage());
                }
                if (rootComponent.getUnfocusedLayoutBackgroundImage() != null) {
                    item.setUnFocusedBackgroundImage(rootComponent.getUnfocusedLayoutBackgroundImage());
                }
                if (searchProvider.getUnfocusedLayoutBackgroundImage() != null) {
                    item.setUnFocusedBackgroundImage(searchProvider.getUnfocusedLayoutBackgroundImage());
                }
            } else if (type == 103) {
                // Role 2 skips text boxes before any item is built.
                if (componentRole == 2) {
                    continue;
                }
                // The text box branch is the only one that appends without checking for role 1, so
                // any role other than 2 still appends text boxes; it also copies max rows and both
                // line flags.
                MSUICustomLinkItem cTextItem = new MSUICustomLinkItem("", ((MSUIText) childComp).getText(), 0,
                        childComp, parentList, 4);
                cTextItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                if (((MSUIText) childComp).getFont() != null) {
                    cTextItem.setFont(((MSUIText) childComp).getFont());
                }
                cTextItem.setAlignment(childComp.getAlignment());
                cTextItem.setLineAfter(((MSUIText) childComp).isLineAfter());
                cTextItem.setLineBefore(((MSUIText) childComp).isLineBefore());
                // This cast has no instanceof check, unlike the call box, contact and image
                // branches, so text boxes and links need parentList to be a ResultView.
                cTextItem.setCustomItemListener((ResultView) parentList);
                cTextItem.setMaxRows(((MSUIText) childComp).getMaxRows());
                parentList.append(cTextItem);
            
            } else if (type == 104) {
                MSUICustomLinkItem cTextItem;
                cTextItem = new MSUICustomLinkItem("", ((MSUILink) childComp).getText(), 1,
                        childComp, parentList, 1);
                cTextItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                if (((MSUIText) childComp).getFont() != null) {
                    cTextItem.setFont(((MSUIText) childComp).getFont());
                }
                cTextItem.setCustomItemListener((ResultView) parentList);
                cTextItem.setAlignment(childComp.getAlignment());
                cTextItem.setLineAfter(((MSUIText) childComp).isLineAfter());
                // Links, call boxes, contacts and images are built for every role but appended
                // only when the role is 1.
                if (componentRole == 1) {
                    parentList.append(cTextItem);
                }
            } else if (type == 110) {
                MSUICustomLinkItem cTextItem = new MSUICustomLinkItem("", ((MSUICallBox) childComp).getText(), 1,
                        childComp, parentList, 2);
                cTextItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                cTextItem.setAlignment(childComp.getAlignment());
                if (((MSUIText) childComp).getFont() != null) {
                    cTextItem.setFont(((MSUIText) childComp).getFont());
                }
                if( parentList instanceof ResultView ) {
                    cTextItem.setCustomItemListener((ResultView) parentList);
                }
                if (componentRole == 1) {
                    parentList.append(cTextItem);
                }

            } else if (type == 111) {
                // Unlike text boxes, links and call boxes, contacts get no setLayout call and keep
                // the item's default layout.
                MSUICustomLinkItem cTextItem = new MSUICustomLinkItem("", ((MSUIContact) childComp).getText(),
                        1, childComp, parentList, 3);
                cTextItem.setAlignment(childComp.getAlignment());
                if (((MSUIText) childComp).getFont() != null) {
                    cTextItem.setFont(((MSUIText) childComp).getFont());
                }
                if( parentList instanceof ResultView ) {
                    cTextItem.setCustomItemListener((ResultView) parentList);
                }
                if (componentRole == 1) {
                    parentList.append(cTextItem);
                }

            } else if (type == 101) {
                // The image is taken from the MSUIImage as it is; a null image is passed on
                // unchanged.
                Image image = ((MSUIImage) childComp).getImage();
                MSUIImageItem iItem = new MSUIImageItem(null, null, parentList, childComp);
                iItem.setImage(image, false);
                if( parentList instanceof ResultView ) {
                    iItem.setCustomItemListener((ResultView) parentList);
                }
                if (componentRole == 1) {
                    iItem.setAlignment(childComp.getAlignment());
                    parentList.append(iItem);
                }
            } else {
                // Any other component is a container: descend into it
                buildServiceproviderItem(childComp, parentList, componentRole);
            }
        }
        // Returns the shared items vector, including items from earlier calls, not just the ones
        // built in this call.
        return items;
    }

    /**
     * comp must be an MSUITitleComponent because of the casts below. The constructor receives the
     * resolved result value, while setTitle receives the unresolved reference name. Removal words
     * and font are copied only when non-null, and the ResultView listener is set only when the
     * list is one.
     */
    public static MSUIScrollIndicator createTitleComponent(MSUIComponent comp, CustomList parentList) {
        MSUIScrollIndicator tItem = new MSUIScrollIndicator(parentList, comp.getResultRefValue(),
                comp);
        tItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);

        if (((MSUITitleComponent) comp).getRemoveThis() != null) {
            tItem.setRemoveFromPaint(((MSUITitleComponent) comp).getRemoveThis());
        }
        if (((MSUITitleComponent) comp).getFont() != null) {
            tItem.setFont(((MSUITitleComponent) comp).getFont());
        }
        tItem.setAlignment(((MSUITitleComponent) comp).getAlignment());
        if (parentList instanceof ResultView) {
            tItem.setCustomItemListener((ResultView) parentList);
        }
        tItem.setTitle(comp.getResultRef());
        return tItem;
    }

    /**
     * MSUIComponent based check if the MSUIComponent
     * includes anything visible after the layout strategy
     */
    public static boolean isComponent(MSUIComponent rootComp, int componentType) {
        // Scans the whole subtree with no early exit, so the last-to-first order does not change
        // the result. A match of the requested type counts if its preferred height is above 0; for
        // types 101 and 105 it counts at any height. Children of a matching node are not searched.
        // Example: a type 103 child of height 0 plus a container holding a type 103 of height 12
        // gives true.
        int childCount = rootComp.getChildrenCount();
        boolean found = false;
        for (int i = childCount - 1; i >= 0; i--) {
            MSUIComponent childComp = rootComp.getChildrenAt(i);
            if (childComp.getType() == componentType) {
                if (childComp.prefHeight() <= 0) {
                    // A zero-height match of any other type is ignored and the scan goes on.
                    if (!(componentType == 101 || componentType == 105)) {
                    } else {
                        found = true;
                    }
                } else {
                    found = true;
                }
            } else {
                if (isComponent(childComp, componentType)) {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Depth first, returning the first hit in child order, or null if none. A match needs a
     * preferred height above 1, so a height of 1 is passed over and 2 is returned; types 101 and
     * 105 are returned at any height. The children of a rejected match are not searched.
     */
    public static MSUIComponent returnComponent(MSUIComponent rootComp, int componentType) {
        int childCount = rootComp.getChildrenCount();
        for (int i = 0; i < childCount; i++) {
            MSUIComponent childComp = rootComp.getChildrenAt(i);
            if (childComp.getType() == componentType) {
                if (childComp.prefHeight() > 1) {
                    return childComp;
                }
                if (componentType == 101 || componentType == 105) {
                    return childComp;
                }
            } else {
                MSUIComponent foundComp = returnComponent(childComp, componentType);
                if (foundComp != null) {
                    return foundComp;
                }
            }
        }
        return null;
    }

    /*This function will apply layout to given component by taking into account
     * it's type
     */
    private static void applyRefValue(MSUIComponent currentComponent, MSUIComponent componentAtLayout, 
                                                                    String refValueToBeSet, String layout) {
        // For types 103, 104, 110 and 111, the resolved value becomes the result ref value, but
        // the shown text prefers the template's own text when it is non-empty. Example: template
        // text "Call" and value "Paris" give ref value "Paris" and text "Call". Type 113 gets only
        // the ref value. Every type gets the layout. componentAtLayout must be an MSUIText for the
        // text types.
        int type = currentComponent.getType();
        if (type == 103 || type == 104 
                || type == 110 || type == 111) {
            String thisText = ((MSUIText) componentAtLayout).getText();
            ((MSUIText) currentComponent).setResultRefValue(refValueToBeSet);
            if (thisText != null && !thisText.equals("")) {
                refValueToBeSet = thisText;
            }
            ((MSUIText) currentComponent).setText(refValueToBeSet);
        }
        if (type == 113) {
            currentComponent.setResultRefValue(refValueToBeSet);
        }
        currentComponent.setLayout(layout);
    }
    /**
     * This should be used as only generic way to resolve & set up references to proper strings...
     */
    public void buildMSUIComponent(MSUIComponent rootComp, MSUIComponent targetComp, 
                                                        Hashtable refs, String layout) {
        // Serializes builds on this handler; the recursive calls re-enter the same monitor, which
        // Java monitors allow.
        synchronized (this) {
            int childCount = rootComp.getChildrenCount();
            for (int i = 0; i < childCount; i++) {
                MSUIComponent parentToPassDown;
                MSUIComponent currentComponent;
                MSUIComponent componentAtLayout = rootComp.getChildrenAt(i);
                // A child whose layout string differs is skipped together with its whole subtree;
                // getLayout must not return null here.
                if (!componentAtLayout.getLayout().equals(layout)) {
                    continue;
                }
                
                // Types 109 and 108 are copied, then filled recursively from the template's own
                // children into the copy, and the copy is added to the target below.
                if (componentAtLayout.getType() == 109) {
                    MSUIComponent newComp = new MSUIComponent(109);
                    newComp.copyFrom(componentAtLayout);
                    buildMSUIComponent(componentAtLayout, newComp, refs, layout);
                    parentToPassDown = targetComp;
                    currentComponent = newComp;
                } else if (componentAtLayout.getType() == 108) {
                    MSUIComponent newComp = new MSUIComponent(108);
                    newComp.copyFrom(componentAtLayout);
                    buildMSUIComponent(componentAtLayout, newComp, refs, layout);
                    parentToPassDown = targetComp;
                    currentComponent = newComp;
                } else {
                    String dataString;
                    // Leaf components: whether the result ref resolves to a value decides which
                    // set of branches applies.
                    dataString = getRefValue(componentAtLayout.getResultRef(), refs);
                    if (dataString != null) {
                        if (componentAtLayout.getType() == 103) {
                            MSUITextBox newComp = new MSUITextBox();
                            newComp.copyFrom((MSUITextBox)componentAtLayout);
                            applyRefValue(newComp, componentAtLayout, dataString, layout);
                            currentComponent = newComp;
                        } else if (componentAtLayout.getType() == 104) {
                            MSUILink newComp = new MSUILink();
                            newComp.copyFrom((MSUILink) componentAtLayout);
                            applyRefValue(newComp, componentAtLayout, dataString, layout);
                            // May set null when clickUrlRef resolves to nothing, in which case
                            // MSUILink.doAction falls back to the raw clickUrlRef.
                            newComp.setClickUrl(getRefValue(newComp.getClickUrlRef(), refs));
                            currentComponent = newComp;
                        } else if (componentAtLayout.getType() == 110) {
                            MSUICallBox newComp = new MSUICallBox();
                            newComp.copyFrom((MSUICallBox) componentAtLayout);
                            applyRefValue(newComp, componentAtLayout, dataString, layout);
                            currentComponent = newComp;
                        } else if (componentAtLayout.getType() == 105) {
                            MSUIImage newComp = new MSUIImage();
                            newComp.copyFrom((MSUIImage) componentAtLayout);
                            // The chain is asked only when the copy has no preset image. The image
                            // URL, result ref value and save click URL then go through
                            // getRefValue, so on the copy these fields hold resolved strings
                            // instead of reference names.
                            if (newComp.getImage() == null) {
                                imageChain.getImage(dataString, newComp);
                            }
                            newComp.setImageUrl(getRefValue(newComp.getImageUrl(), refs));
                            newComp.setResultRefValue(getRefValue(newComp.getResultRef(), refs));
                            newComp.setSaveClickUrl(getRefValue(newComp.getSaveClickUrl(), refs));
                            currentComponent = newComp;
                        } else if (componentAtLayout.getType() == 111) {
                            MSUIContact newComp = new MSUIContact();
                            newComp.copyFrom((MSUIContact) componentAtLayout);
                            applyRefValue(newComp, componentAtLayout, dataString, layout);
                            //Create a MSContact from data received from plugin...
                            MSPIMContact contact = new MSPIMContact();
                            contact.setFirstName(getRefValue(newComp.getFirstNameRef(), refs));
                            contact.setLastName(getRefValue(newComp.getLastNameRef(), refs));
                            contact.setPrefix(getRefValue(newComp.getPrefixRef(), refs));
                            contact.setTitle(getRefValue(newComp.getTitleRef(), refs));
                            contact.setCompanyName(getRefValue(newComp.getCompanyNameRef(), refs));
                            contact.setEmail(getRefValue(newComp.getEmailRef(), refs));
                            contact.setFax(getRefValue(newComp.getFaxRef(), refs));
                            contact.setHomepage(getRefValue(newComp.getHomepageRef(), refs));
                            contact.setAddressCountry(getRefValue(newComp.getAddressCountryRef(), refs));
                            contact.setAddressLocality(getRefValue(newComp.getAddressLocalityRef(), refs));
                            contact.setAddressPOBOX(getRefValue(newComp.getAddressPOBOXRef(), refs));
                            contact.setAddressPostalCode(getRefValue(newComp.getAddressPostalCodeRef(), refs));
                            contact.setAddressStreet(getRefValue(newComp.getAddressStreetRef(), refs));
                            contact.setAddressRegion(getRefValue(newComp.getAddressRegionRef(), refs));
                            contact.setTel(getRefValue(newComp.getTelRef(), refs));
                            contact.setMobilePhone(getRefValue(newComp.getMobilePhoneRef(), refs));
                            newComp.setPimContact(contact);
                            currentComponent = newComp;
                        } else if (componentAtLayout.getType() == 113) {
                            MSUIComponent newComp = new MSUITitleComponent();
                            newComp.copyFrom(componentAtLayout);
                            applyRefValue(newComp, componentAtLayout, dataString, layout);
                            currentComponent = newComp;
                        } else {
                            // Other types that have a value, such as 101, are dropped and never
                            // added.
                            continue;
                        }
                        parentToPassDown = targetComp;
                    } else {
                        //The layout contains something that has no value in the result set
                        if (componentAtLayout.getType() == 101) {
                            MSUIImage newComp = new MSUIImage();
                            newComp.copyFrom((MSUIImage) componentAtLayout);
                            // With a null value and type 101, applyRefValue only sets the layout,
                            // since 101 is neither a text type nor 113.
                            applyRefValue(newComp, componentAtLayout, dataString, layout);
                            currentComponent = newComp;
                            parentToPassDown = targetComp;
                        } else if (componentAtLayout.getType() == 103) {
                            MSUITextBox newComp = new MSUITextBox();
                            newComp.copyFrom((MSUITextBox) componentAtLayout);
                            // The text box is kept as copied from the template, without a layout
                            // call.
                            parentToPassDown = targetComp;
                            currentComponent = newComp;
                        } else if (componentAtLayout.getType() == 104) {
                            MSUILink newComp = new MSUILink();
                            newComp.copyFrom((MSUILink) componentAtLayout);
                            // The link's own text is passed as the value, so both the result ref
                            // value and the shown text end up as the template text.
                            applyRefValue(newComp, componentAtLayout, newComp.getText(), layout);
                            newComp.setClickUrl(getRefValue(newComp.getClickUrlRef(), refs));
                            parentToPassDown = targetComp;
                            currentComponent = newComp;
                        } else if (componentAtLayout.getType() == 110) {
                            MSUICallBox newComp = new MSUICallBox();
                            newComp.copyFrom((MSUICallBox) componentAtLayout);
                            applyRefValue(newComp, componentAtLayout, ((MSUIText) componentAtLayout).getText(), layout);
                            parentToPassDown = targetComp;
                            currentComponent = newComp;
                        } else if (componentAtLayout.getType() == 113) {
                            MSUIComponent newComp = new MSUITitleComponent();
                            newComp.copyFrom(componentAtLayout);
                            applyRefValue(newComp, componentAtLayout, dataString, layout);
                            currentComponent = newComp;
                            parentToPassDown = targetComp;
                        } else {
                            continue;
                        }
                    }
                }
                // Kept children are added in template order.
                targetComp.addChild(currentComponent);
            }
        }
    }

    /**
     * Resolves the reference expression against the given table. Quoted expressions may
     * also contain system locals and localized or literal text.
     * Returns null if no valid refValue is given or nothing was resolved from the table
     * or the system locals.
     */
    public String getRefValue(String refName, Hashtable refs) {
        // Null or empty input gives null before any lookup.
        if (refName == null || refName == "") {
            return null;
        }
        // If splitting on the single quote gives more than one piece, the expression counts as
        // quoted and may mix references, system locals and text. Otherwise it is split on spaces,
        // and every piece is a reference name whose values are joined without a separator.
        // Example: "city country" gives the city value followed directly by the country value.
        String pieces[] = TextWrapUtil.getPieces(refName, '\'');
        int nro = 0;
        boolean fromString = false;
        if (pieces.length > 1) {
            fromString = true;
        } else {
            pieces = TextWrapUtil.getPieces(refName, ' ');
        }
        boolean hasValue = false;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < pieces.length; i++) {
            String curPiece = pieces[i];
            String value;
            // Pieces are trimmed for lookup; refs must not be null.
            value = (String) refs.get(curPiece.trim());
            if (value != null) {
                // Empty or single-space values add nothing and do not count as a value.
                if(value.equals("") || value.equals(" ")) {
                    // A quoted expression's next piece is the text between this reference and the
                    // next one, left out with the empty value; split on spaces it is a reference.
                    if (fromString) {
                        i++;
                    }
                } else {
                    hasValue = true;
                    sb.append(value);
                }
            } else if (fromString) {
                String local = null;
                local = SystemLocals.getSystemLocal(curPiece.trim());
                if(local != null || plugin.referencesToParse.indexOf(curPiece.trim()) < 0 || 
                                        curPiece.equals(" ")) {
                    if (local != null) {
                        sb.append(local);
                        hasValue = true;
                    } else {
                        // The localization key is the plugin id followed by the trimmed piece;
                        // when nothing is found, the untrimmed piece is appended as it is.
                        String refKey = plugin.id + curPiece.trim();
                        String localizedText = UiTexts.getInstance().getLocalized(refKey, null);
                        if (localizedText != null && localizedText != "") {
                            sb.append(localizedText);
                        } else {
                            sb.append(curPiece);
                        }
                    }
                }

            }
        } 
        String stringToReturn = null;
        // Literal and localized text never set hasValue, so an expression whose references all
        // lack values gives null even when text was collected; only table values or system locals
        // make a result.
        if (hasValue) {
            stringToReturn = sb.toString();
        }

        return stringToReturn;
    }

    /**Adds the component's text or image to the preview Form*/
    public static void buildForm(Form previewForm, MSUIComponent rootComp) {
        // Handles only the given node, not its children. Text types append their text, and type
        // 101 appends an immutable copy made by Image.createImage. Other types, and images without
        // an Image, add nothing.
        int type = rootComp.getType();
        if (type == 110 || type == 111 ||
                type == 104 || type == 103) {
            previewForm.append(((MSUIText) rootComp).getText());
        } else if (type == 101) {
            if (((MSUIImage) rootComp).getImage() == null) {
                return;
            }
            Image paintImage = Image.createImage(((MSUIImage) rootComp).getImage());
            previewForm.append(paintImage);
        }
    }

    /** This method returns the component items of the top level of a layout.
     * @return Vector of SearchProviderItems containing the xml-File information
     */
    public Vector getItems() {
        // The same vector that buildServiceproviderItem returns and fills.
        return items;
    }
}
