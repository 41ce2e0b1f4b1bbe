package android.databinding;

/**
 * The mapper class the data-binding compiler generates into every app that uses data binding (the library aar does
 * not ship it). ViewDataBinding reads TARGET_MIN_SDK (the app's minSdkVersion) to choose how it tags root views; the
 * bindings here are made with their constructors, so the layout-id lookups DataBindingUtil would use are not needed.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 16;
}
