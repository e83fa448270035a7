/*
 * Package-private holder for the name of a log file to create.
 */
package com.dianping.logan;

class CreateAction {

    String fileName;

}
