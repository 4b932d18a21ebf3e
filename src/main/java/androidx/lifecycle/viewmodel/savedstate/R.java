package androidx.lifecycle.viewmodel.savedstate;

/**
 * Identifiers for Lifecycle. This helps to ensure all the resources in
 * lifecycle are identified by this type.
 */
public final class R {
    private R() {
    }

    public static final class id {
        // public id.
        public static final int view_tree_view_model_store_owner = 2131362650;

        private id() {
        }
    }
}
