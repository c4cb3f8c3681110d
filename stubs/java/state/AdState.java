// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
// The "last page" ad handed to LastPageActivity when it starts.
package state;

import com.cleversolutions.internal.lastpagead.LastPageAdAgent;

public final class AdState {
    public static LastPageAdAgent lastPageAgent;

    private AdState() {}
}
