/*
 * Reads application properties to choose a menu mode and a filtered list of product codes, then
 * fills parallel per-product arrays (URIs, images, link flags) that all share one index. The
 * constructor publishes the static instance before loading, so MenuScreen can read these arrays
 * and the static counters directly. openMenu applies the language, starts the menu canvas and
 * makes it current on the display.
 */
package unnamed;

import game.MOHApp;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameRegistry {
  private MenuScreen menu = null;
  private Item strings = null;
  public MOHApp app = null;
  public Image[] images = null;
  public String[] products = null;
  public String[] buyUris = null;
  public String[] catUris = null;
  public static boolean[] linkEnabled = null;
  private boolean loaded = false;
  public byte mode = 0;
  public static GameRegistry instance = null;
  public static int productCount = 0;

  public GameRegistry(MOHApp app) {
    // Assigned first so the object is reachable through the static field as soon as the menu
    // screen exists.
    instance = this;
    this.app = app;
    this.strings = new Item();
    this.menu = new MenuScreen();
    this.loadConfig();
  }

  public final boolean isLoaded() {
    return this.loaded;
  }

  private void loadConfig() {
    String impl = this.app.readProperty("MG_Impl");
    // A missing value or "off" leaves mode 0 and loaded false. Otherwise the case-insensitive
    // mapping is static to 1, wap to 2 and wapstatic to 3, and any other value returns before
    // products are read.
    if (impl != null && !impl.equals("off")) {
      if(impl.toLowerCase().equals("static")) {
        this.mode = 1;
      } else if(impl.toLowerCase().equals("wap")) {
        this.mode = 2;
      } else {
        if(!impl.toLowerCase().equals("wapstatic")) {
          return;
        }

        this.mode = 3;
      }

      String list = this.app.readProperty("MG_PRODUCTS");
      String[] productList;
      if(list != null && !list.equals("")) {
        String entry = null;
        Vector entries = new Vector();

        String[] parsed;
        do {
          // 44 is the comma; each pass peels off one segment. Example: "TET,XYZ,SMC" keeps TET,
          // drops XYZ and keeps SMC, giving {TET, SMC}. Entries are matched as substrings of the
          // allowed list.
          if(list.indexOf(44) != -1) {
            entry = list.substring(0, list.indexOf(44));
            if("TET,FNR,SMC".indexOf(entry) != -1) {
              entries.addElement(entry);
            }

            list = list.substring(list.indexOf(44) + 1);
          } else {
            if("TET,FNR,SMC".indexOf(list) != -1) {
              entries.addElement(list);
            }

            list = null;
          }
        } while(list != null);

        parsed = new String[entries.size()];

        for(int idx = 0; idx < parsed.length; ++idx) {
          parsed[idx] = (String)entries.elementAt(idx);
        }

        productList = parsed;
      } else {
        productList = null;
      }

      this.products = productList;
      if(this.products != null && this.products.length > 0) {
        productCount = this.products.length;
        System.out.println(new StringBuffer().append("NUMBER OF GAMES: ").append(productCount).toString());
        this.loaded = true;
        this.images = new Image[this.products.length];
        this.buyUris = new String[this.products.length];
        this.catUris = new String[this.products.length];
        linkEnabled = new boolean[this.products.length];

        for(int idx = 0; idx < this.products.length; ++idx) {
          this.buyUris[idx] = this.app.readProperty(new StringBuffer().append("MG_BUYURI_").append(this.products[idx]).toString());
          this.catUris[idx] = this.app.readProperty(new StringBuffer().append("MG_CATURI_").append(this.products[idx]).toString());
          // The link flag is false only when both URIs are absent and the raw property value is
          // exactly wap or wapstatic.
          if(this.buyUris[idx] == null && this.catUris[idx] == null && (impl.equals("wap") || impl.equals("wapstatic"))) {
            linkEnabled[idx] = false;
          } else {
            linkEnabled[idx] = true;
          }

          try {
            // For TET this loads /tet.png; a failed load is ignored and leaves that slot null.
            this.images[idx] = Image.createImage(new StringBuffer().append("/").append(this.products[idx].toLowerCase()).append(".png").toString());
          } catch (Exception e) {
            ;
          }
        }
      } else {
        this.loaded = false;
      }

    }
  }

  public final void openMenu() {
    this.strings.setLanguage(this.app.getLanguage());
    this.menu.start();
    this.app.getDisplay().setCurrent(this.menu);
  }
}
