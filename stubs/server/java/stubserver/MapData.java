/*
 * Stand-in for the indoor map's data server, part of the show's stand-in server: it builds the venue's
 * files from the plain-text sample in stubs/server/map (SQL, walking grids, booth outlines) and serves
 * them in the layout the map module downloads: <key>.json, the root zip and each building's zip.
 * Tiles and icons are plain placeholders, one solid colour each.
 */
package stubserver;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class MapData {

    static final String HOST = "https://map.example/perfectmap/";
    static final String ACCESS_KEY = "SI2017";
    static final int CELL = 100, TILE = 256;
    static final int[] LEVELS = {250, 500, 1000};

    /** file name under perfectmap/ -> body */
    final Map<String, byte[]> files = new HashMap<>();

    MapData(File dir) throws Exception {
        Map<String, byte[]> root = new HashMap<>();
        root.put("db.sqlite", database(read(dir, "root.sql").replace("[host]", HOST), null));
        root.put("icons/toilet.png", png(48, 48, new Color(0x00897B)));
        root.put("icons/info.png", png(48, 48, new Color(0xF9A825)));
        root.put("icons/lift.png", png(48, 48, new Color(0x6D4C41)));
        files.put("root.zip", zip(root));

        Map<String, byte[]> building = new HashMap<>();
        building.put("PerfectMap.sqlite", database(read(dir, "building.sql"), dir));
        building.put("PerfectMap.xml", Files.readAllBytes(new File(dir, "PerfectMap.xml").toPath()));
        // each floor and language its own colour: W x H = 2000 x 1200 map px
        Object[][] floors = {{"1F", new Color(0xC8E6C9), new Color(0xDCEDC8)}, {"2F", new Color(0xBBDEFB), new Color(0xD1C4E9)}};
        String[] languages = {"en", "zh"};
        for (Object[] floor : floors) {
            for (int l = 0; l < languages.length; l++) {
                Color colour = (Color) floor[1 + l];
                String prefix = languages[l] + "/" + floor[0];
                building.put(prefix + "_thumb.png", png(500, 300, colour));
                for (int level : LEVELS) {
                    int w = 2000 * level / 1000, h = 1200 * level / 1000;
                    for (int col = 0; col * TILE < w; col++) {
                        for (int row = 0; row * TILE < h; row++) {
                            building.put(prefix + "_" + level + "_" + col + "_" + row + ".png",
                                    png(Math.min(TILE, w - col * TILE), Math.min(TILE, h - row * TILE), colour));
                        }
                    }
                }
            }
        }
        files.put("building_1.zip", zip(building));
        files.put(ACCESS_KEY + ".json", new JSONObject().put("ver", "1").put("db", HOST + "root.zip").toString().getBytes(StandardCharsets.UTF_8));
    }

    static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    /** An SQLite file made from the script; with gridDir, tbl_road and tbl_road_traffic from its floor_<id>.txt grids. */
    static byte[] database(String script, File gridDir) throws Exception {
        File db = File.createTempFile("map", ".sqlite");
        db.delete();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath()); Statement s = c.createStatement()) {
            StringBuilder sql = new StringBuilder();
            for (String line : script.split("\n")) {
                if (!line.trim().startsWith("--")) {
                    sql.append(line).append('\n');
                }
            }
            for (String statement : sql.toString().split(";\\s*\n")) {
                if (!statement.trim().isEmpty()) {
                    s.executeUpdate(statement);
                }
            }
            if (gridDir != null) {
                for (File grid : gridDir.listFiles((d, n) -> n.matches("floor_\\d+\\.txt"))) {
                    addGrid(c, Integer.parseInt(grid.getName().replaceAll("\\D", "")),
                            Files.readAllLines(grid.toPath(), StandardCharsets.UTF_8));
                }
            }
        }
        byte[] bytes = Files.readAllBytes(db.toPath());
        db.delete();
        return bytes;
    }

    static void addGrid(Connection c, int floorId, List<String> lines) throws Exception {
        Map<Character, String> booths = new HashMap<>();
        Map<Character, Integer> traffic = Map.of('U', 2, 'u', 1, 'D', 4, 'd', 3, 'L', 8);
        int row = -1;
        PreparedStatement road = c.prepareStatement("INSERT INTO tbl_road VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        PreparedStatement moving = c.prepareStatement("INSERT INTO tbl_road_traffic VALUES (?, ?)");
        for (String line : lines) {
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            }
            if (row < 0) {
                if (line.equals("grid")) {
                    row = 0;
                } else {
                    booths.put(line.charAt(0), line.substring(2).trim());
                }
                continue;
            }
            for (int col = 0; col < line.length(); col++) {
                char cell = line.charAt(col);
                int id = floorId * 10000 + row * 100 + col;
                road.setInt(1, id);
                road.setInt(2, floorId);
                road.setInt(3, col);
                road.setInt(4, row);
                road.setInt(5, cell == '#' || booths.containsKey(cell) ? 1 : 0);
                road.setString(6, booths.get(cell));
                road.setInt(7, col * CELL);
                road.setInt(8, row * CELL);
                road.setInt(9, (col + 1) * CELL);
                road.setInt(10, (row + 1) * CELL);
                road.executeUpdate();
                if (traffic.containsKey(cell)) {
                    moving.setInt(1, id);
                    moving.setInt(2, traffic.get(cell));
                    moving.executeUpdate();
                }
            }
            row++;
        }
    }

    static byte[] png(int w, int h, Color colour) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
