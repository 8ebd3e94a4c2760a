/*
 * Empty class that exists to carry the @BindingBuildInfo annotation for the data-binding build
 * step.
 */
package cn.drarito.mobile.tv;

import androidx.databinding.BindingBuildInfo;

@BindingBuildInfo
public class DataBindingInfo {
}
