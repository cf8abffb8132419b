/*
 * Holds permission and permission-group name constants as nested classes of static strings, so
 * code can refer to those names.
 */
package com.dalvivo.actibookmain;

/**
 * パーミッション名の定数定義クラス。
 */
public final class Manifest {

  public static final class permission_group {

    public static final String andpermission = "com.dalvivo.actibook.andpermission";
  }

  public static final class permission {

    public static final String bridge = "com.dalvivo.actibook.andpermission.bridge";
  }
}
