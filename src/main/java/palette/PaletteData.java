/*
 * Holds the ten palette groups as fixed lists of "#RRGGBB" strings and derives, once at class
 * load, a light flag for each colour. GROUPS lists the groups in pager order, and the static block
 * walks it to build LIGHTS with the same shape, so colors(g) and lights(g) line up index for
 * index. Both lookups return an empty list for a group outside 0..9. Static fields initialise in
 * textual order, so the colour lists must stay above GROUPS and GROUPS above the static block, or
 * the block would meet null entries.
 */
package palette;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The ten colour groups of the palette pager as "#RRGGBB" strings, each with a parallel list of
 * light flags (true for colours that need the white-with-grey outline frame).
 */
public class PaletteData {

    // Group 0. The default swatches are (0,13), (0,3) and (0,19): blue, black and brown.
    public static final List<String> basicColors = of(
            "#FFFFFF", "#C0C0C0", "#808080", "#000000", "#7F0000", "#FF0000",
            "#FF6A00", "#FFD800", "#B6FF00", "#4CFF00", "#007F0E", "#00FFFF",
            "#0094FF", "#0026FF", "#000080", "#4800FF", "#B200FF", "#FF00DC",
            "#FF69B4", "#7F3300", "#FFE0BD", "#F5DEB3", "#008080", "#808000");
    public static final List<String> flatColors = of(
            "#1ABC9C", "#16A085", "#2ECC71", "#27AE60", "#3498DB", "#2980B9",
            "#9B59B6", "#8E44AD", "#34495E", "#2C3E50", "#F1C40F", "#F39C12",
            "#E67E22", "#D35400", "#E74C3C", "#C0392B", "#ECF0F1", "#BDC3C7",
            "#95A5A6", "#7F8C8D", "#FD79A8", "#FDCB6E", "#81ECEC", "#A29BFE");
    /**
     * Groups hold 22 or 24 colours; with six columns a group of 22 ends in a row of four swatches
     * and two empty padding cells.
     */
    public static final List<String> stoneColors = of(
            "#F5F5F0", "#E8E4D9", "#D6CFC2", "#C2B280", "#B5A48B", "#A89F91",
            "#9E9E9E", "#8B8680", "#7D7A75", "#6E6A63", "#5A5650", "#4A4744",
            "#3B3A36", "#2F2F2F", "#A0522D", "#8B5A2B", "#C19A6B", "#967969",
            "#6B8E8E", "#708090", "#4F666A", "#B7A99A");
    public static final List<String> dreamsColors = of(
            "#FFD1DC", "#FFB7CE", "#E0BBE4", "#D291BC", "#957DAD", "#C3B1E1",
            "#B5EAD7", "#C7CEEA", "#A2D2FF", "#BDE0FE", "#CDB4DB", "#FFC8DD",
            "#FFAFCC", "#FFDAC1", "#FFF1A8", "#E2F0CB", "#9AD1D4", "#6C5B7B",
            "#355C7D", "#2A2A72", "#F67280", "#C06C84");
    /**
     * Colours may repeat across groups, such as "#C2B280" here and in stoneColors; a pick is
     * identified by (group, index), so repeats stay distinct swatches.
     */
    public static final List<String> ancientColors = of(
            "#E3C16F", "#CC7722", "#B7410E", "#8A3324", "#6F4E37", "#826644",
            "#E97451", "#A0522D", "#C9A66B", "#EEDC9A", "#F3E5AB", "#1034A6",
            "#26619C", "#40826D", "#4F7942", "#556B2F", "#800020", "#66023C",
            "#7B3F00", "#D4AF37", "#3D2B1F", "#C2B280");
    public static final List<String> flowersColors = of(
            "#E32636", "#FF007F", "#FF66CC", "#DA70D6", "#E6E6FA", "#967BB6",
            "#8F00FF", "#5D3FD3", "#6495ED", "#1E90FF", "#FFF44F", "#FFD700",
            "#FFA500", "#FF7F50", "#FBCEB1", "#FFE4E1", "#FFFFF0", "#DE5D83",
            "#C71585", "#B03060", "#228B22", "#7CFC00", "#3B7A57", "#F8F8FF");
    public static final List<String> beachColors = of(
            "#F7E7CE", "#EDC9AF", "#D2B48C", "#F4A460", "#8B5A2B", "#FFDAB9",
            "#FA8072", "#FF6F61", "#FFD166", "#87CEEB", "#B0E0E6", "#40E0D0",
            "#48D1CC", "#00CED1", "#20B2AA", "#008B8B", "#1CA3EC", "#0077BE",
            "#005F8F", "#2E8B57", "#6B8E23", "#FFF8F0");
    public static final List<String> metalColors = of(
            "#D4AF37", "#FFD700", "#B8860B", "#CFB53B", "#C0C0C0", "#AAA9AD",
            "#E5E4E2", "#B87333", "#DA8A67", "#CD7F32", "#8C7853", "#B5A642",
            "#71797E", "#4682B4", "#43464B", "#2A3439", "#878681", "#A19D94",
            "#5F5F5F", "#3B3B3B", "#B7410E", "#8E402A");
    public static final List<String> glassColors = of(
            "#A8E6CF", "#DCEDC1", "#FFD3B6", "#FFAAA5", "#FF8B94", "#E0F7FA",
            "#B2EBF2", "#80DEEA", "#4DD0E1", "#00838F", "#0D47A1", "#1565C0",
            "#6A1B9A", "#AD1457", "#C62828", "#EF6C00", "#FFB300", "#2E7D32",
            "#558B2F", "#9CCC65", "#F5F5F5", "#37474F");
    public static final List<String> sunsetColors = of(
            "#FFF3B0", "#FFE066", "#FFD23F", "#FFC300", "#FFB347", "#FF9F1C",
            "#FF8C42", "#FF7F50", "#FF6B6B", "#F25F5C", "#E84855", "#D7263D",
            "#C81D25", "#B5179E", "#9D4EDD", "#7209B7", "#560BAD", "#3A0CA3",
            "#240046", "#10002B", "#F9C5D1", "#FDE2C4");

    /**
     * Blank finals set in the static block to the same list objects that LIGHTS holds, so each one
     * equals lights(n) for its group.
     */
    public static final List<Boolean> basicLight, flatLight, stoneLight, dreamsLight, ancientLight,
            flowersLight, beachLight, metalLight, glassLight, sunsetLight;

    // All groups in pager order. colors and lights read these two lists, so this is the one place
    // that maps a group number to its colours.
    private static final List<List<String>> GROUPS = Arrays.asList(basicColors, flatColors,
            stoneColors, dreamsColors, ancientColors, flowersColors, beachColors, metalColors,
            glassColors, sunsetColors);
    /**
     * Filled only by the static block, one unmodifiable list per entry of GROUPS, in the same
     * order.
     */
    private static final List<List<Boolean>> LIGHTS = new ArrayList<>();

    static {
        // A colour is light when its perceived luminance (Rec. 601 weights) is above 0.8. Such a
        // swatch would vanish against the light panel without an outline.
        for (List<String> group : GROUPS) {
            List<Boolean> light = new ArrayList<>();
            for (String hex : group) {
                // substring(1) drops the '#'; six hex digits fit an int with the top byte zero,
                // and the shifts below then pick out red, green and blue.
                int rgb = Integer.parseInt(hex.substring(1), 16);
                double luma = 0.299 * ((rgb >> 16) & 0xFF) + 0.587 * ((rgb >> 8) & 0xFF) + 0.114 * (rgb & 0xFF);
                // The weights sum to 1, so a grey keeps its value: "#C0C0C0" gives 192/255, about
                // 0.75, not light; "#F5DEB3" gives 73.3 + 130.3 + 20.4 = 224.0, about 0.88, so
                // light.
                light.add(luma / 255 > 0.8);
            }
            LIGHTS.add(Collections.unmodifiableList(light));
        }
        basicLight = LIGHTS.get(0);
        flatLight = LIGHTS.get(1);
        stoneLight = LIGHTS.get(2);
        dreamsLight = LIGHTS.get(3);
        ancientLight = LIGHTS.get(4);
        flowersLight = LIGHTS.get(5);
        beachLight = LIGHTS.get(6);
        metalLight = LIGHTS.get(7);
        glassLight = LIGHTS.get(8);
        sunsetLight = LIGHTS.get(9);
    }

    /** The colours of a group 0..9; any other group has none. */
    public static List<String> colors(int group) {
        // With an empty list, PageFragment0 rounds (0 + 5) / 6 * 6 to zero cells, so an unknown
        // group shows an empty page.
        return group >= 0 && group < GROUPS.size() ? GROUPS.get(group) : Collections.<String>emptyList();
    }

    /** The light flags of a group 0..9, parallel to colors(group). */
    public static List<Boolean> lights(int group) {
        return group >= 0 && group < LIGHTS.size() ? LIGHTS.get(group) : Collections.<Boolean>emptyList();
    }

    /**
     * Wraps the varargs array as a fixed-size list and then as a read-only view, so callers can't
     * change a group.
     */
    private static List<String> of(String... hex) {
        return Collections.unmodifiableList(Arrays.asList(hex));
    }
}
