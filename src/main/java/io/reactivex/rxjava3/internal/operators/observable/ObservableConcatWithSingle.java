/*
 * Emits each item of the source, then, when the source completes, subscribes to the single source
 * and forwards its one value followed by completion. One ConcatWithObserver observes both sources
 * in turn. It also serves as the downstream's disposable. The flag c tells the two subscription
 * phases apart.
 */
package io.reactivex.rxjava3.internal.operators.observable;

import java.util.concurrent.atomic.AtomicReference;
import bc.c_2;
import wb.i0_2;
import wb.p0;
import wb.u0_2;
import wb.x0_2;
import xb.e_2;

public final class ObservableConcatWithSingle<T> extends a_2<T, T> {
    public final x0_2<? extends T> other;

    public ObservableConcatWithSingle(i0_2<T> source, x0_2<? extends T> singleSource) {
        super(source);
        this.other = singleSource;
    }

    @Override
    public void o6(p0<? super T> observer) {
        this.a.a(new ConcatWithObserver<>(observer, this.other));
    }

    /**
     * The reference this class extends holds the handle that c() and dispose() work on. It is
     * reset when the first source completes, before the single source is subscribed.
     */
    public static final class ConcatWithObserver<T> extends AtomicReference<e_2> implements p0<T>, u0_2<T>, e_2 {
        private static final long serialVersionUID = -1953724749712440952L;
        public boolean c;
        public final p0<? super T> downstream;
        public x0_2<? extends T> other;

        public ConcatWithObserver(p0<? super T> observer, x0_2<? extends T> singleSource) {
            this.downstream = observer;
            this.other = singleSource;
        }

        @Override
        public void f(e_2 disposable) {
            // c becomes true only in onComplete. When the single source calls f later, the
            // downstream is not handed this object a second time.
            if (c_2.g(this, disposable) && !this.c) {
                this.downstream.f(this);
            }
        }

        @Override
        public void a(T t) {
            // The single's value is the last item, so completion follows it straight away.
            this.downstream.onNext(t);
            this.downstream.onComplete();
        }

        @Override
        public void onComplete() {
            // The flag must be set before subscribing to the single, otherwise f would forward
            // this object downstream again. other is cleared so the observer drops its hold on the
            // single source once it has been handed over.
            this.c = true;
            c_2.d(this, null);
            x0_2<? extends T> singleSource = this.other;
            this.other = null;
            singleSource.e(this);
        }

        @Override
        public boolean c() {
            return c_2.b(get());
        }

        @Override
        public void dispose() {
            c_2.a(this);
        }

        @Override
        public void onError(Throwable e) {
            this.downstream.onError(e);
        }

        @Override
        public void onNext(T t) {
            this.downstream.onNext(t);
        }
    }
}
