/*
 * Stand-in for the platform: the orgs a user may use, or all of them.
 */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult {

    private final List<Long> orgs;

    public HasPermOrgResult(List<Long> orgs) {
        this.orgs = orgs;
    }

    public boolean hasAllOrgPerm() {
        return orgs == null;
    }

    public List<Long> getHasPermOrgs() {
        return orgs == null ? new ArrayList<>() : new ArrayList<>(orgs);
    }
}
