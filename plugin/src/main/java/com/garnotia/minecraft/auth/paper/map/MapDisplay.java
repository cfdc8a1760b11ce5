/*
 * Turns a base64 QR image into grids of map items, and at class load picks the map display adapter
 * for the running server. The static block reads the server's package name to set legacy. It then
 * takes the first of the four adapters whose isApplicable returns true, failing class
 * initialisation if none does. getInstance wraps that adapter so each player has at most one
 * tracked display. generateQRItems decodes, crops and rescales the image, centres it on a maxSize
 * square, and cuts it into 128x128 tiles with one map item each.
 */
package com.garnotia.minecraft.auth.paper.map;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.map.IMapDisplay;
import com.garnotia.minecraft.auth.paper.GSAuthPaper;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public class MapDisplay {
  /**
   * Order matters, because the static block keeps the first adapter that reports itself
   * applicable.
   */
  private static final List<IMapDisplay> AVAILABLE_ADAPTERS = Arrays.asList(
      new MapDisplay1To112(),
      new MapDisplay112To116(),
      new MapDisplay117(),
      new MapDisplay118Plus()
  );
  private static final IMapDisplay display;

  private static boolean legacy;
  /**
   * Holds the latest completer per player UUID. It is written inside the plugin.sync callback, and
   * show reads and removes entries to hide a previous display.
   */
  private static final Map<UUID, IMapDisplay.DisplayCompleter> displayCompleterMap = new ConcurrentHashMap<>();

  static {
    // The last package segment is the version; a segment of v1_12_R1 splits into 1, 12 and R1,
    // making legacy true. A segment without a leading v makes legacy false.
    String[] split = Bukkit.getServer().getClass().getPackage().getName().split("\\.");
    String version = split[split.length - 1];
    if (!version.startsWith("v")) {
      legacy = false;
    } else {
      String[] vstr = version.replace("v", "").split("_");
      legacy = vstr.length >= 2 && vstr[0].equals("1") && Integer.parseInt(vstr[1]) <= 12;
    }

    IMapDisplay tmp = null;
    for (IMapDisplay candidate : AVAILABLE_ADAPTERS) {
      if (candidate.isApplicable()) {
        tmp = candidate;
        break;
      }
    }

    // Throwing from the static initialiser makes first use of the class fail with an
    // ExceptionInInitializerError.
    if (tmp == null) {
      throw new UnsupportedOperationException("Cannot init MapDisplay: no applicable implementation found! Is the plugin up to date?");
    }

    display = tmp;
  }

  /**
   * Each call returns a new wrapper, but every wrapper shares the static adapter and completer
   * map.
   */
  public static IMapDisplay getInstance(GSAuthPaper plugin) {
    return new IMapDisplay() {
      @Override
      public boolean isApplicable() {
        return true;
      }

      @Override
      public DisplayCompleter show(IPlayer player, String qr) {
        UUID uuid = player.identity().playerUuid();
        // Any display already tracked for this player is hidden and forgotten before a new one is
        // created.
        if (displayCompleterMap.containsKey(uuid)) {
          DisplayCompleter completer = displayCompleterMap.get(uuid);
          completer.hide();
          displayCompleterMap.remove(uuid);
        }

        // join blocks the caller for at most one second. On timeout or any failure the caller
        // receives a no-op completer.
        DisplayCompleter completer = plugin.sync(() -> {
          DisplayCompleter c = display.show(player, qr);
          displayCompleterMap.put(uuid, c);
          return c;
        }).orTimeout(1, TimeUnit.SECONDS).exceptionally(e -> () -> {
        }).join();
        // The returned completer runs the real hide through plugin.sync, waits up to one second
        // and swallows any failure. It leaves the map entry in place.
        return () -> plugin.sync(completer::hide).orTimeout(1, TimeUnit.SECONDS).exceptionally(e -> null).join();
      }
    };
  }

  /**
   * Returns rows of items, top row first, each row left to right; maxSize 256 gives two rows of
   * two.
   */
  public static List<List<ItemStack>> generateQRItems(String qr, int maxSize) {
    List<List<Image>> imgs = genQRCode(qr, maxSize);

    return imgs.stream()
        .map(l -> l.stream()
            .map(img -> {
              if (legacy) {
                return createMapLegacy(img);
              } else {
                return createMap(img);
              }
            })
            .collect(Collectors.toList()))
        .collect(Collectors.toList());
  }

  @SuppressWarnings("deprecation")
  private static ItemStack createMap(Image img) {
    // Material is resolved by name at runtime.
    ItemStack is = new ItemStack(Material.valueOf("FILLED_MAP"));
    MapMeta meta = (MapMeta) is.getItemMeta();

    // Every map view is created in the first loaded world. Its renderers are cleared so only the
    // image renderer draws.
    MapView view = Bukkit.createMap(Bukkit.getWorlds().get(0));
    view.getRenderers().clear();
    view.setLocked(true);
    view.setTrackingPosition(false);
    view.addRenderer(new MapRenderer() {
      @Override
      public void render(MapView map, MapCanvas canvas, Player player) {
        canvas.drawImage(0, 0, img);
      }
    });

    meta.setMapView(view);

    is.setItemMeta(meta);

    return is;
  }

  private static ItemStack createMapLegacy(Image img) {
    ItemStack is = new ItemStack(Material.valueOf("MAP"));

    MapView view = Bukkit.createMap(Bukkit.getWorlds().get(0));
    view.getRenderers().clear();
    view.addRenderer(new MapRenderer() {
      @Override
      public void render(MapView map, MapCanvas canvas, Player player) {
        canvas.drawImage(0, 0, img);
      }
    });

    try {
      // The map id is read reflectively and stored as the item's durability. On failure the trace
      // is printed and the item is returned without an id.
      short mapId = (Short) (view.getClass().getDeclaredMethod("getId").invoke(view));
      //noinspection deprecation
      is.setDurability(mapId);
    } catch (Throwable t) {
      t.printStackTrace();
    }

    return is;
  }

  /**
   * maxSize must be a positive multiple of 128, or the last getSubimage falls outside the canvas
   * and throws. A 200-pixel QR on a 256 square is drawn at offset (256-200)/2 = 28.
   */
  private static List<List<Image>> genQRCode(String qr, int maxSize) {
    BufferedImage qrimg = base64ToImg(qr, maxSize);
    BufferedImage centered = new BufferedImage(maxSize, maxSize, BufferedImage.TYPE_INT_ARGB);
    centered.getGraphics().setColor(Color.white);
    centered.getGraphics().fillRect(0, 0, maxSize, maxSize);
    centered.getGraphics().drawImage(qrimg, (maxSize - qrimg.getWidth()) / 2, (maxSize - qrimg.getHeight()) / 2, null);

    List<List<Image>> ret = new ArrayList<>();
    for (int y = 0; y < maxSize; y += 128) {
      List<Image> l = new ArrayList<>();
      for (int x = 0; x < maxSize; x += 128) {
        l.add(centered.getSubimage(x, y, 128, 128));
      }
      ret.add(l);
    }
    return ret;
  }

  private static BufferedImage base64ToImg(String qr, int maxSize) {
    // Drops everything up to the first comma, such as a data-URL header; with no comma, indexOf
    // gives -1 and the whole string is decoded.
    qr = qr.substring(qr.indexOf(",") + 1);
    byte[] data = Base64.getDecoder().decode(qr);
    try {
      return scale(crop(ImageIO.read(new ByteArrayInputStream(data))), maxSize);
    } catch (Throwable t) {
      // Any read or processing failure is printed and yields a 1x1 transparent image, so the tiles
      // are only the blank canvas.
      t.printStackTrace();
      return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    }
  }

  /**
   * If the top-left pixel's RGB (alpha ignored) is zero, the image is returned unchanged.
   * Otherwise the diagonal is walked until the colour changes and that many pixels are trimmed
   * from every side. A 4-pixel margin on a 100-pixel image gives 92x92.
   */
  private static BufferedImage crop(BufferedImage qr) {
    int corner = qr.getRGB(0, 0);
    if ((corner & 0xffffff) == 0) {
      return qr;
    }

    int border = 1;
    for (int i = 1; i < qr.getWidth(); i++) {
      int color = qr.getRGB(i, i);
      if (color != corner) {
        border = i;
        break;
      }
    }

    return qr.getSubimage(border, border, qr.getWidth() - 2 * border, qr.getHeight() - 2 * border);
  }

  /**
   * The diagonal distance to the first colour change serves as the module size (downScale). One
   * pixel is sampled per module and drawn as an upScale square. A 92-pixel image with 4-pixel
   * modules has 23 modules; with maxSize 256, upScale is 256/23 = 11, giving 253x253.
   */
  private static BufferedImage scale(BufferedImage qr, int maxSize) {
    final int corner = qr.getRGB(0, 0);
    int downScale = 1;
    int upScale = 1;
    // calculate downscale to remove white gaps
    for (int i = 1; i < qr.getWidth(); i++) {
      int color = qr.getRGB(i, i);
      if (color != corner) {
        downScale = i;
        break;
      }
    }

    upScale = maxSize / (qr.getWidth() / downScale);
    if (upScale < 1) {
      upScale = 1;
    }
    // Equal factors would redraw each module at its current size, so the input is returned as it
    // is.
    if (downScale == upScale) {
      return qr;
    }

    final BufferedImage ret = new BufferedImage(
        (qr.getWidth() / downScale) * upScale,
        (qr.getHeight() / downScale) * upScale,
        BufferedImage.TYPE_INT_ARGB
    );
    // x and y walk the source in downScale steps, while xr and yr walk the target in upScale
    // steps.
    int x = 0, y, xr = 0, yr, sx, sy;
    while (xr < ret.getWidth()) {
      y = 0;
      yr = 0;
      while (yr < ret.getHeight()) {
        for (sx = 0; sx < upScale; ++sx) {
          for (sy = 0; sy < upScale; ++sy) {
            ret.setRGB(xr + sx, yr + sy, qr.getRGB(x, y));
          }
        }
        y += downScale;
        yr += upScale;
      }
      x += downScale;
      xr += upScale;
    }
    return ret;
  }

}
