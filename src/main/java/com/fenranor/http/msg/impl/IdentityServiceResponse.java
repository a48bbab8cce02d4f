/*
 * A response that adds one cluster info, named the identity service cluster, to the success flag
 * and message of its base.
 */
package com.fenranor.http.msg.impl;

import com.fenranor.http.msg.Response;
import com.fenranor.lookups.ClusterInfo;

public class IdentityServiceResponse extends Response {

  private ClusterInfo identityServiceCluster;

  public ClusterInfo getIdentityServiceCluster() {
    return identityServiceCluster;
  }

  public void setIdentityServiceCluster(ClusterInfo identityServiceCluster) {
    this.identityServiceCluster = identityServiceCluster;
  }
}
