// Stand-in for the Google App Indexing action: holds the action type and the thing it is about.
package com.google.android.gms.appindexing;

public class Action {

    public final String type;
    public final Thing thing;

    Action(String type, Thing thing) {
        this.type = type;
        this.thing = thing;
    }

    /** Stand-in for the action builder. */
    public static class Builder {

        private final String type;
        private Thing thing;

        public Builder(String type) {
            this.type = type;
        }

        public Builder setObject(Thing thing) {
            this.thing = thing;
            return this;
        }

        public Action build() {
            return new Action(type, thing);
        }
    }
}
