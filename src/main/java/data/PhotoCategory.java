package data;

/**
 * The picture categories. The lower-case name starts every drawable and file name of a picture.
 */
public enum PhotoCategory {
    ANIMALS,
    BIRDS,
    BUTTERFLIES,
    FLORAS,
    FOOD,
    LOVE,
    MANDALAS,
    ORIENTAL,
    OWLS,
    PATTERN,
    SEAWORLD,
    ZODIAC,
    OUR_GAMES
}
