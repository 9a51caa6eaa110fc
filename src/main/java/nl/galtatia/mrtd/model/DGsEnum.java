package nl.galtatia.mrtd.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * All Data Groups of an electronic Machine Readable Travel Document relevant for this project.
 */
public enum DGsEnum {

    /**
     * Each constant carries the file identifier of its Data Group; lookups by fid go through
     * DG_ENUMS, so a new constant must also be added there.
     */
    DG1((short) 257),
    DG2((short) 258),
    DG5((short) 261),
    DG6((short) 262),
    DG7((short) 263),
    DG8((short) 264),
    DG9((short) 265),
    DG10((short) 266),
    DG11((short) 267),
    DG12((short) 268),
    DG13((short) 269),
    DG16((short) 272);

    /**
     * Lookup table from fid to constant, filled once at class initialisation and wrapped
     * read-only. Two constants with the same fid would silently keep only the later one.
     */
    private static final Map<Short, DGsEnum> DG_ENUMS = Collections.unmodifiableMap(new HashMap<Short, DGsEnum>() {
        {
            // The short returned by getFid() is autoboxed to a Short key, which matches the boxing
            // done by hasFid and fromFid.
            put(DGsEnum.DG1.getFid(), DGsEnum.DG1);
            put(DGsEnum.DG2.getFid(), DGsEnum.DG2);
            put(DGsEnum.DG5.getFid(), DGsEnum.DG5);
            put(DGsEnum.DG6.getFid(), DGsEnum.DG6);
            put(DGsEnum.DG7.getFid(), DGsEnum.DG7);
            put(DGsEnum.DG8.getFid(), DGsEnum.DG8);
            put(DGsEnum.DG9.getFid(), DGsEnum.DG9);
            put(DGsEnum.DG10.getFid(), DGsEnum.DG10);
            put(DGsEnum.DG11.getFid(), DGsEnum.DG11);
            put(DGsEnum.DG12.getFid(), DGsEnum.DG12);
            put(DGsEnum.DG13.getFid(), DGsEnum.DG13);
            put(DGsEnum.DG16.getFid(), DGsEnum.DG16);
        }
    });

    /**
     * Converts the {@code Set<DGsEnum>} to {@code Set<Short>}.
     *
     * @param dgs The {@code Set<DGsEnum>} to convert.
     * @return The converted {@code Set<Short>}, or {@code null} if the given {@code Set} is {@code null}.
     */
    public static Set<Short> convertToIdSet(Set<DGsEnum> dgs) {
        // A null input gives null rather than an empty set, so callers can tell "not given" from
        // "none".
        if (dgs == null) {
            return null;
        }
        // Each call returns a fresh mutable set, even when empty, so callers may change it without
        // affecting anything shared.
        if (dgs.isEmpty()) {
            return new HashSet<>();
        } else {
            Set<Short> idSet = new HashSet<>();
            for (DGsEnum dg : dgs) {
                // Duplicates collapse in the set; the result never holds more entries than the
                // input.
                idSet.add(dg.getFid());
            }
            return idSet;
        }
    }

    /**
     * Converts the {@code Set<DGsEnum>} to {@code Set<String>}.
     *
     * @param dgs The {@code Set<DGsEnum>} to convert.
     * @return The converted {@code Set<String>}, or {@code null} if the given {@code Set} is {@code null}.
     */
    public static Set<String> convertToStringSet(Set<DGsEnum> dgs) {
        // Same null rule as convertToIdSet: null in, null out.
        if (dgs == null) {
            return null;
        }
        if (dgs.isEmpty()) {
            return new HashSet<>();
        } else {
            Set<String> nameSet = new HashSet<>();
            for (DGsEnum dg : dgs) {
                // Uses the constant name, for example "DG11", not the fid.
                nameSet.add(dg.name());
            }
            return nameSet;
        }
    }

    /**
     * Gets the {@code DGsEnum} for the given fid.
     *
     * @param fid The {@code short} representing the fid.
     * @return The corresponding {@code DGsEnum} or {@code null} if not present.
     */
    public static DGsEnum fromFid(short fid) {
        // The containsKey check means an unknown fid yields null; the map holds no null values, so
        // get alone would give the same result.
        if (!hasFid(fid)) {
            return null;
        }
        return DG_ENUMS.get(fid);
    }

    /**
     * Checks if the fid is a valid {@code DGsEnum}.
     *
     * @param fid The {@code short} to check.
     * @return {@code True} if the fid is present in the {@link #DG_ENUMS} {@code Map}, otherwise {@code false}.
     */
    public static boolean hasFid(short fid) {
        // The short is boxed to Short here, matching the key type of DG_ENUMS.
        return DG_ENUMS.containsKey(fid);
    }

    private final short fid;

    /**
     * Instantiates a new {@code DGsEnum}.
     *
     * @param fid The associated fid.
     */
    private DGsEnum(short fid) {
        this.fid = fid;
    }

    /**
     * @return The associated fid.
     */
    public short getFid() {
        return fid;
    }

}
