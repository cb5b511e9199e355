package com.obdaro.android.mediation;

/**
 * The kinds of ad a blueprint mediates. The id is the "ad_type_id" of a mediation config.
 */
public enum MediatedAdType {
    BANNER("banner");

    private final String mId;

    MediatedAdType(final String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    /**
     * The ad type with this id, or null when no ad type has it.
     */
    public static MediatedAdType instance(final String id) {
        MediatedAdType result = null;
        for (MediatedAdType type : values()) {
            if (type.getId().equals(id)) {
                result = type;
                break;
            }
        }
        return result;
    }
}
