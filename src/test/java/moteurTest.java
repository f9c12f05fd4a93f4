/*
 * Runs the moteur sketch in a real window under JUnit and checks its behaviour frame by frame.
 * Each test seeds the random generator, starts the sketch and halts its loop, then feeds key
 * events and calls draw itself, asserting on the sketch's fields. Because the seed fixes the
 * generated world, facts such as the armed teleporter in world 24 hold only for those seeds. ferme
 * runs after every test and disposes of the window.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import processing.core.PApplet;

// Each test starts the sketch as its main does, stops its loop and drives the frames itself.
public class moteurTest {
  moteur m;

  /**
   * Seeding before runSketch makes setup build the same world each run. The pause after noLoop
   * gives the animation thread time to settle, so later frames come only from draw calls made
   * here.
   */
  void lance(long graine) throws Exception {
    m = new moteur();
    m.randomSeed(graine);
    PApplet.runSketch(new String[] { "moteur" }, m);
    while (m.frameCount == 0) Thread.sleep(10);
    m.noLoop();
    Thread.sleep(300);
  }

  /**
   * Each call advances one frame on the test thread, so frame counts in the tests are exact.
   */
  void images(int n) {
    for (int f = 0; f < n; f++) m.draw();
  }

  /**
   * key is set first because the no-argument Processing handler reads the field.
   */
  void appuie(char touche) {
    m.key = touche;
    m.keyPressed();
  }

  void relache(char touche) {
    m.key = touche;
    m.keyReleased();
  }

  /**
   * For each index i, the platform, baite, teleporter and revient arrays stay aligned: slot i is
   * on plane i+1, and the last three hold nb equal to i.
   */
  void plansEnOrdre() {
    for (int i = 0; i < m.pfEnTout; i++) {
      assertEquals(i + 1, m.pf[i].plan);
      assertEquals(i + 1, m.baite[i].plan);
      assertEquals(i, m.baite[i].nb);
      assertEquals(i + 1, m.teleport[i].plan);
      assertEquals(i, m.teleport[i].nb);
      assertEquals(i + 1, m.revient[i].plan);
      assertEquals(i, m.revient[i].nb);
    }
  }

  @After
  public void ferme() {
    // Skips cleanup when a test failed before a frame existed.
    if (m != null && m.frame != null) m.frame.dispose();
  }

  @Test
  public void demarreSurUnMonde() throws Exception {
    lance(3);
    images(30);
    assertEquals(m.sizx, m.width);
    plansEnOrdre();
    for (moteur.Plateformes p : m.pf) {
      for (float s : p.sol) assertTrue(s >= m.sizy / 3 && s <= m.sizy);
    }
    assertEquals(0, m.perso.g, 0);
    // With g at 0 the character rests on the front ground under floor(posx), so y equals that
    // height plus h, within 3.
    assertEquals(m.pf[0].sol[PApplet.floor(m.posx)] + m.perso.h, m.perso.y, 3);
  }

  @Test
  public void marche() throws Exception {
    lance(3);
    images(30);
    int longueur = m.pf[0].sol.length;
    float avant = m.posx;
    appuie('p');
    images(15);
    assertEquals(10, m.vitesse, 0);
    // Adding longueur before the modulo makes a wrap positive. On a ground 800 long, going from
    // 790 to 40 gives (40-790+800)%800 = 50.
    float parcouru = (m.posx - avant + longueur) % longueur;
    assertTrue(parcouru > 50 && parcouru < longueur / 2);
    relache('p');
    images(10);
    assertEquals(0, m.vitesse, 0);
    // One step back from 0.5 must wrap posx to within 10 of the far end.
    m.posx = 0.5f;
    appuie('i');
    images(1);
    assertTrue(m.posx > longueur - 10);
  }

  @Test
  public void saute() throws Exception {
    lance(3);
    images(30);
    appuie('o');
    images(1);
    assertTrue(m.perso.g < 0);
    assertTrue(m.perso.h > 0);
    relache('o');
    // tape is the peak h for a key released after one frame. tenu is the peak for a held key and
    // must be more than 50 higher.
    float tape = 0;
    for (int f = 0; f < 40; f++) {
      images(1);
      tape = Math.max(tape, m.perso.h);
    }
    assertEquals(0, m.perso.h, 0);
    appuie('o');
    float tenu = 0;
    for (int f = 0; f < 40; f++) {
      images(1);
      tenu = Math.max(tenu, m.perso.h);
    }
    assertTrue(tenu > tape + 50);
  }

  @Test
  public void monteEtDescendLeSol() throws Exception {
    lance(3);
    images(30);
    int k = PApplet.floor(m.posx);
    float[] avant = new float[m.nbplans + 1];
    for (int a = 0; a <= m.nbplans; a++) avant[a] = m.pf[a].sol[k];
    appuie('e');
    images(1);
    // e lowers sol under the character by 5/(a+1), so index 0 moves 5 and index 1 moves 2.5. The
    // back plane at nbplans stays fixed.
    for (int a = 0; a < m.nbplans; a++) assertEquals(avant[a] - 5f / (a + 1), m.pf[a].sol[k], 1e-3);
    assertEquals(avant[m.nbplans], m.pf[m.nbplans].sol[k], 0);
    relache('e');
    k = PApplet.floor(m.posx);
    for (int a = 0; a < m.nbplans; a++) avant[a] = m.pf[a].sol[k];
    appuie('c');
    images(1);
    for (int a = 0; a < m.nbplans; a++) assertEquals(avant[a] + 5f / (a + 1), m.pf[a].sol[k], 1e-3);
  }

  @Test
  public void teleporteEnProfondeur() throws Exception {
    lance(24);
    int j = 3; // this world's teleporter 3 is armed, with a route of 3 planes
    moteur.Teleports t = m.teleport[j];
    assertEquals(j, t.rout);
    moteur.Plateformes son = m.pf[j];
    m.posx = t.x2;
    appuie('o');
    int tenu = 0;
    // Only frames in which the character is sunk are counted. The cap of 60 ends the loop if no
    // transport starts.
    while (m.perso.transporte == 0 && tenu < 60) {
      images(1);
      if (m.perso.enfonce) tenu++;
    }
    assertEquals(15, tenu);
    // Each frame lowers the teleporter's plane by one, and y follows that plane's ground divided
    // by its plane number, within 5 percent.
    for (int passe = 0; passe < j; passe++) {
      images(1);
      assertEquals(j - passe, t.plan);
      float sol = m.pf[t.nb].sol[PApplet.floor(t.x2)] / t.plan;
      assertEquals(sol, m.perso.y, sol * 0.05f);
    }
    assertEquals(0, m.perso.transporte);
    assertSame(son, m.pf[0]);
    plansEnOrdre();
  }

  @Test
  public void revientAuPlanDuFond() throws Exception {
    lance(24);
    moteur.Plateformes dernier = m.pf[m.pfEnTout - 1];
    m.posx = m.revient[0].x2;
    int tenu = 0;
    // Standing on the first revient must bring the back platform to index 0 after the same 15 sunk
    // frames.
    for (int f = 0; f < 60 && m.pf[0] != dernier; f++) {
      images(1);
      if (m.perso.enfonce) tenu++;
    }
    assertSame(dernier, m.pf[0]);
    assertEquals(15, tenu);
    plansEnOrdre();
  }

  @Test
  public void baitesMarchentEtArbresSeBercent() throws Exception {
    lance(3);
    float[] avant = new float[m.nbplans];
    for (int b = 0; b < m.nbplans; b++) avant[b] = m.baite[b].x2;
    images(10);
    for (int b = 0; b < m.nbplans; b++) {
      assertNotEquals(avant[b], m.baite[b].x2, 0);
      assertTrue(m.baite[b].bl2 >= m.baite[b].tr2 + 5);
    }
    int bercent = 0;
    for (moteur.Arbres arbre : m.arbre) {
      if (arbre.plan > m.nbplans) continue;
      // Trees on visible planes must have left the rest angle HALF_PI.
      assertNotEquals(PApplet.HALF_PI, arbre.a[0], 0);
      bercent++;
    }
    assertTrue(bercent > 0);
  }

  @Test
  public void angleDansChaqueQuadrant() {
    moteur s = new moteur();
    // The expected values put angle in the range 0 to 2π, so (1,-1) gives 7π/4 rather than -π/4.
    assertEquals(PApplet.QUARTER_PI, s.angle(1, 1), 1e-5);
    assertEquals(3 * PApplet.QUARTER_PI, s.angle(-1, 1), 1e-5);
    assertEquals(5 * PApplet.QUARTER_PI, s.angle(-1, -1), 1e-5);
    assertEquals(7 * PApplet.QUARTER_PI, s.angle(1, -1), 1e-5);
    assertEquals(PApplet.HALF_PI, s.angle(0, 1), 1e-5);
    assertEquals(3 * PApplet.HALF_PI, s.angle(0, -1), 1e-5);
  }

  @Test
  public void toucheCodeeNeBougeRien() throws Exception {
    lance(3);
    images(30);
    // For a coded key, key holds CODED and keyCode holds the arrow. Neither speed nor jump height
    // may change.
    m.keyCode = PApplet.UP;
    appuie((char) PApplet.CODED);
    images(5);
    relache((char) PApplet.CODED);
    assertEquals(0, m.vitesse, 0);
    assertEquals(0, m.perso.h, 0);
  }
}
