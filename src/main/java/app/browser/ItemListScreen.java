/*
 * Builds list screens from a Vector of strings, shortening long labels and adding commands that
 * depend on emptiness and multi-select. The settings are kept so createSelected can rebuild the
 * same screen with another item selected.
 */
package app.browser;

import java.util.Vector;

import javax.microedition.lcdui.CommandListener;

import javax.microedition.lcdui.List;

public final class ItemListScreen extends List {
   /**
    * Full strings; row i shows a possibly shortened label built from element i.
    */
   public final Vector items;
   public String title;
   public boolean selectable;
   /**
    * These four are read only by createSelected.
    */
   private int kind;
   private boolean multiSelect;
   private boolean searchable;
   private CommandListener listener;
   public final TextInputBox owner;

   private ItemListScreen(int kind, Vector items, TextInputBox owner, String title, boolean selectable, boolean multiSelect, boolean searchable, CommandListener listener) {
      super(Config.text(kind), List.IMPLICIT);
      this.kind = kind;
      this.items = items;
      this.owner = owner;
      this.title = title;
      this.selectable = selectable;
      this.multiSelect = multiSelect;
      this.searchable = searchable;
      this.listener = listener;
   }

   /**
    * Empty list with commands 9 and 4; title, flags and listener fields stay unset, so
    * createSelected would rebuild it without them.
    */
   public ItemListScreen(int kind, TextInputBox owner, CommandListener listener) {
      super(Config.text(kind), List.IMPLICIT);
      this.owner = owner;
      this.addCommand(Registry.commands[9]);
      this.setSelectCommand(Registry.commands[9]);
      this.addCommand(Registry.commands[4]);
      Registry.initScreen(this);
      this.setCommandListener(listener);
      this.items = new Vector();
   }

   public static List create(int kind, Vector items, TextInputBox owner, String title, boolean selectable, int selectedIndex, boolean multiSelect, boolean searchable, CommandListener listener) {
      ItemListScreen screen = new ItemListScreen(kind, items, owner, title, selectable, multiSelect, searchable, listener);
      if(items != null) {
         for(int i = 0; i < items.size(); ++i) {
            String label = (String)items.elementAt(i);
            // Searchable labels over 32 characters keep 32 plus "...", so 40 characters show as
            // 35; others go through Config.shorten.
            if(searchable && label.length() > 32) {
               label = Config.concat(label.substring(0, 32), "...");
            } else if(!searchable) {
               label = Config.shorten(label, 32);
            }

            screen.append(label, null);
         }

         if(!items.isEmpty()) {
            screen.addCommand(Registry.commands[9]);
            screen.setSelectCommand(Registry.commands[9]);
         }

         // Command 52 appears even for an empty list, 29 only with items.
         if(multiSelect) {
            screen.addCommand(Registry.commands[52]);
            if(!items.isEmpty()) {
               screen.addCommand(Registry.commands[29]);
            }
         }

         if(!items.isEmpty()) {
            screen.addCommand(Registry.commands[26]);
         }
      }

      screen.addCommand(Registry.commands[4]);
      Registry.initScreen(screen);
      // 0 and out-of-range values keep the default selection; 5 on three items is ignored.
      if(selectedIndex > 0 && selectedIndex < screen.size()) {
         screen.setSelectedIndex(selectedIndex, true);
      }

      screen.setCommandListener(listener);
      Config.setupList(screen);
      return screen;
   }

   /**
    * The new screen shares the same items Vector.
    */
   public static List createSelected(ItemListScreen source, int selectedIndex) {
      return create(source.kind, source.items, source.owner, source.title, source.selectable, selectedIndex, source.multiSelect, source.searchable, source.listener);
   }
}
