/*
 * Order listener used by openItem for paid issues: when ordering needs the user to sign up or sign
 * in, it starts the matching screen from the library's activity, passing the issues response along
 * and false to sign-in.
 */
package com.evsanor.pressreader.android.mylibrary;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.IssueOrderHelper;

final class OpenIssueListener
  implements IssueOrderHelper.OrderListener
{
  final MyLibraryBase base;

  OpenIssueListener(MyLibraryBase paramMyLibraryBase)
  {
    this.base = paramMyLibraryBase;
  }

  public final void onSignUp(GetIssuesResponse paramGetIssuesResponse)
  {
    this.base.activity.startActivity(PressReaderApp.App.getIntents().createSignUpIntent(paramGetIssuesResponse));
  }

  public final void onSignIn(GetIssuesResponse paramGetIssuesResponse)
  {
    this.base.activity.startActivity(PressReaderApp.App.getIntents().createSignInIntent(false, paramGetIssuesResponse));
  }
}
