package androidx.databinding;

/**
 * Stand-in for the mapper that the data-binding compiler generates for each app; DataBindingUtil creates it
 * in its static initializer. It hands every layout on to the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new cn.drarito.mobile.tv.DataBinderMapperImpl());
    }
}
