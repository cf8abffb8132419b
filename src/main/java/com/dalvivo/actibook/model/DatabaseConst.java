package com.dalvivo.actibook.model;

/**
 * Database constants shared by the models. The models write their SQL with literals, so it holds
 * none yet.
 */
public interface DatabaseConst {

}
