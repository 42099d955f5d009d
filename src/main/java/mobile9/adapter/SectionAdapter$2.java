package mobile9.adapter;

import mobile9.common.Premium$Callback;

class SectionAdapter$2 implements Premium$Callback {
    final SectionAdapter adapter;

    SectionAdapter$2(SectionAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onResult(boolean debug, boolean allow) {
        // The debug flag is ignored. A denied check requests no page, and this adapter does not
        // repeat the check.
        if (allow && this.adapter.listener != null) {
            this.adapter.listener.onLoadMore();
        }
    }
}
