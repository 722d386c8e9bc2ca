/*
 * A user's level together with the roles that user holds in it; initWithCopy builds a new instance
 * by passing the level through JSONUtils.convert.
 */
package com.caltenor.crono.entities.educational;

import com.caltenor.crono.core.utils.JSONUtils;
import com.caltenor.crono.entities.user.CronoRole;

import java.util.ArrayList;

/** Nivel (etapa) de un usuario con sus roles en él. */
public class CronoLevel {

    public long identification;
    public long userId;
    public String name;
    public ArrayList<CronoRole> roles = new ArrayList<>();

    public static CronoLevel initWithCopy(CronoLevel level) {
        return JSONUtils.convert(level, CronoLevel.class);
    }
}
