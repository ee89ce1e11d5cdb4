// Stand-in for androidx.appcompat.app.AppCompatActivity (androidx.appcompat). It is a stand-in
// because the real AAR does not hold the obfuscated names the app calls; see c, which holds the
// members.
package androidx.appcompat.app;

public class AppCompatActivity extends c {
}
