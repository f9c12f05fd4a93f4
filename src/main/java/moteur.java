/*
 * A Processing sketch that draws a side-scrolling landscape in stacked depth planes. Each plane
 * holds a ground strip, a walking creature, a teleporter and a return point, and trees are spread
 * over the planes. Screen positions are world values divided by the plane number, which gives the
 * parallax. Each frame reads the keys, moves the character, rotates the plane arrays while a
 * teleport or return is running, paints the sky, draws the planes from back to front, and finally
 * resolves ground contact and portals for the character. setup must build pf[i] before baite[i],
 * teleport[i] and revient[i], because those constructors read and reshape pf[i].sol, and Revients
 * also reads teleport[i].
 */
import processing.core.PApplet;

// programme pour fabrication de monde 2d en "2.5d". sorte de rêve animé...
public class moteur extends PApplet {
  // proportions du rectangle où dessiner le monde:
  int sizx = 300;
  int sizy = 300;
  
  int nbplans = 7;
  float couleurfond = random(255);
  float couleurglobale = random(255);
  /**
   * Twice nbplans: pfelem draws only planes 1..nbplans, so the other half stay hidden until a
   * rotation brings them forward.
   */
  int pfEnTout = nbplans*2;
  /**
   * Index i always holds plane i+1; passeplan and revieplan renumber after each rotation to keep
   * this true.
   */
  Plateformes[] pf = new Plateformes[pfEnTout];
  /**
   * Indexed by key & 127, so every char maps into the 128 slots.
   */
  boolean[] pressed = new boolean[128];
  /**
   * World column under the character; clavier wraps it into [0, sol.length).
   */
  float posx = 0;
  float vitesse = 0;
  /**
   * Lowered by 1 each frame down to 10 and doubled by saute; clavier's constrain keeps it between
   * 10 and 30.
   */
  float vmax = 10;
  /**
   * Integer division gives 150; the character is always drawn at this x and the world scrolls past
   * it.
   */
  float c = sizx/2; // centre de l'écran
  
  float ang;
  
  Persos perso = new Persos();
  Baites[] baite = new Baites[pfEnTout];
  Teleports[] teleport = new Teleports[pfEnTout];
  Revients[] revient = new Revients[pfEnTout];
  
  /**
   * Shared loop index written by passeplan, revieplan and fond.
   */
  int i;
  
  int dmp = 20; // luminosité ajoutée aux objets, divisée par leur plan
  int nbArbres = 30;
  Arbres[] arbre = new Arbres[nbArbres];
  
  
  public void setup() {
    
    noStroke();
    frameRate(30);
    colorMode(HSB);
    size(sizx, sizy);
    // The hues step before each plane is built, so plane i takes couleurglobale after i+1 steps of
    // 10, give or take 20.
    for (int i=0; i<pfEnTout; i++) {
      couleurfond = (couleurfond+2) % 255;
      couleurglobale = (couleurglobale+10) % 255;
      pf[i]= new Plateformes(i+1);
      baite[i]= new Baites(i, i+1);
      teleport[i]= new Teleports(i);
      revient[i]= new Revients(i);
    }
    for (int i=0; i<nbArbres; i++) arbre[i] = new Arbres(i);
  }
  /**
   * pfelem runs before perso.place and serrure because Teleports.dessine sets the x and y that
   * serrure tests, and place() recomputes each plane's plusbas.
   */
  public void draw() {
    clavier();
    
    perso.place2(); passeplan(); revieplan();
    fond(); pfelem();
    perso.place(); perso.serrure(); perso.dessine();
  }
  
  
  /**
   * Pass a paints plane nbplans-a, so with 7 planes plane 7 comes first and plane 1 last, on top.
   * Trees on planes above nbplans are never drawn.
   */
  public void pfelem() {
    for (int a=0; a<nbplans; a++) {
      for (int b=0; b<nbArbres; b++) {
        if (arbre[b].plan==nbplans-a) {
          arbre[b].agit(); arbre[b].dessine();
        }
      }
      // Recomputes every drawn plane's projection on each pass. This must happen before any
      // dessine, because a plane closes its polygon on the nearer plane's plusbas.
      for (int b=0; b<nbplans; b++) pf[b].place();
      for (int b=0; b<nbplans; b++) {
        if (teleport[b].plan==nbplans-a) teleport[b].dessine();
        if (revient[b].plan==nbplans-a) revient[b].dessine();
        if (baite[b].plan==nbplans-a) {
          baite[b].agit(); baite[b].dessine();
        }
        if (pf[b].plan==nbplans-a) pf[b].dessine();
      }
    }
  }
  
  public void keyPressed() {
    pressed[key & 127] = true;
  }
  public void keyReleased(){
    pressed[key & 127] = false;
  }
  
  /**
   * e and c reshape the ground, p and i push the speed right or left, and o jumps. With neither p
   * nor i held, the speed halves each frame and snaps to 0 below 1.
   */
  public void clavier() {
    vmax = constrain(vmax-1, 10, 30);
    if (pressed['e']) {
      pf[0].monte();
    }
    if (pressed['c']) {
      pf[0].descend();
    }
    if (pressed['p']) {
      vitesse = constrain(vitesse+1, -vmax, vmax);
    }
    if (pressed['i']) {
      vitesse = constrain(vitesse-1, -vmax, vmax);
    }
    if (!pressed['p']&&!pressed['i']) {
      vitesse/=2;
      if (abs(vitesse)<1) vitesse=0;
    }
    
    posx += vitesse;
    // Adding the length first handles negative posx: with 4200 columns, -5 becomes 4195.
    posx = (posx+pf[0].sol.length)%pf[0].sol.length;
    if (pressed['o']) {
      perso.saute();
    }
  }
  
  /**
   * Runs once per frame while transporte is positive, so a route of 3 takes three frames. Each
   * call rotates all four arrays left by one: the old plane 2 becomes plane 1, and the old front
   * objects move to plane pfEnTout.
   */
  public void passeplan() {
    if(perso.transporte>0){
    perso.h=0; perso.g=0;
    // Rescales the character's height by numDT/(numDT-1) before numDT is decremented; numDT starts
    // at the teleporter's plane, so it is at least 2 here.
    perso.y=perso.y*perso.numDT/(perso.numDT-1);
    perso.numDT--;
    perso.transporte--;
    Plateformes premierPf = pf[0]; 
    Baites premiereBaite = baite[0];
    Teleports premierTeleport = teleport[0];
    Revients premierRevient = revient[0];
    // Moves each slot one index forward and rewrites plan and nb to match the new index.
    for (int i=0; i<pfEnTout-1; i++) {
      pf[i]=pf[i+1];
      baite[i]=baite[i+1];
      teleport[i]=teleport[i+1];
      revient[i]=revient[i+1];
      pf[i].plan=i+1;
      baite[i].plan=i+1;
      baite[i].nb=i;
      teleport[i].plan=i+1;
      teleport[i].nb=i;
      revient[i].plan=i+1;
      revient[i].nb=i;
    }
    // The saved front objects fill the last slot as plane pfEnTout.
    i=pfEnTout-1; pf[i]= premierPf;
    baite[i]=premiereBaite;
    teleport[i]=premierTeleport;
    revient[i]=premierRevient;
    pf[i].plan=i+1;
    baite[i].plan=i+1;
    baite[i].nb=i;
    teleport[i].plan=i+1;
    teleport[i].nb=i;
    revient[i].plan=i+1;
    revient[i].nb=i;
    // Trees move one plane closer. The modulo keeps plans in 0..pfEnTout-1, so a decrement to -1
    // becomes 13.
    for(int i=0; i<nbArbres; i++){
      arbre[i].plan--;
      arbre[i].plan=(arbre[i].plan+pfEnTout)%pfEnTout;
    }
  }
}

/**
 * The inverse rotation, done once per trigger because transporte2 is cleared at once. The last
 * plane becomes plane 1 and every other plane moves one step back.
 */
public void revieplan() {
  if(perso.transporte2){
  perso.transporte2=false;
    Plateformes dernierPf = pf[pfEnTout-1];
    Baites derniereBaite = baite[pfEnTout-1];
    Teleports dernierTeleport = teleport[pfEnTout-1];
    Revients dernierRevient = revient[pfEnTout-1];
    for (int i=pfEnTout-1; i>0; i--) {
      pf[i]=pf[i-1];
      baite[i]=baite[i-1];
      teleport[i]=teleport[i-1];
      revient[i]=revient[i-1];
      pf[i].plan=i+1;
      baite[i].plan=i+1;
      baite[i].nb=i;
      teleport[i].plan=i+1;
      teleport[i].nb=i;
      revient[i].plan=i+1;
      revient[i].nb=i;
    }
    i=0; pf[i]= dernierPf;
    baite[i]=derniereBaite;
    teleport[i]=dernierTeleport;
    revient[i]=dernierRevient;
    pf[i].plan=i+1;
    baite[i].plan=i+1;
    baite[i].nb=i;
    teleport[i].plan=i+1;
    teleport[i].nb=i;
    revient[i].plan=i+1;
    revient[i].nb=i;
    // Trees move one plane back; a plan that reaches 14 wraps to 0.
    for(int i=0; i<nbArbres; i++){
      arbre[i].plan++;
      arbre[i].plan=(arbre[i].plan)%pfEnTout;
    }
  }
}

/**
 * Paints horizontal sky lines from the top down to the lowest point of the farthest drawn plane.
 */
public void fond() {
  for (i=0; i<pf[nbplans-1].plusbas; i++) {
  // Brightness is 155 at row 0, 205 at row 30, and 255 from row 60 on, where i*500 reaches the
  // 30000 cap.
  stroke(couleurfond, 50, constrain(i*500, 0, 100*sizy)/sizy+155);
  line(0, i, sizx, i);
}
noStroke();
}


// différentes fonctions utiles:
public float alea(float mini, float maxi) {
  // Nesting random makes small offsets above mini more likely than large ones; the result stays in
  // [mini, maxi).
  return random(random(maxi-mini))+mini;
}
/**
 * Returns an angle in [0, 2*PI) for the vector (dx, dy); when both are zero, or on an axis
 * the branches do not cover, the previous value of ang is returned unchanged.
 */
public float angle(float dx, float dy) {
  if(dx>0) {
    if(dy>0) ang=atan(dy/dx);
    if(dy<0) ang=atan(dy/dx)+TWO_PI;
  }
  // atan gives (-PI/2, PI/2); adding PI moves the result to the left half-plane, so (-1, 1) gives
  // 3*PI/4.
  if(dx<0) ang=atan(dy/dx)+PI;
  if(dx==0){
    if(dy>0) ang=PI/2;
    if(dy<0) ang=3*PI/2;
  }
  return ang;
}
public float longueur(float x1, float y1, float x2, float y2) {
  return sqrt(sq(x2-x1)+sq(y2-y1));
}
  

  /**
   * One depth plane: a looping ground profile in world columns, plus its projection onto the
   * screen for the current posx and perso.h.
   */
  class Plateformes {
    int pftaille;
    // define the ground surface
    float[] sol;
    /**
     * Screen x of each world column, filled by place().
     */
    float[] solef;
    /**
     * Maps each screen column 0..sizx back to a world column so dessine can look up a height per
     * pixel.
     */
    float[] xsolef;
    float[] solefy;
    /**
     * Largest screen y among visible columns, which is the lowest on screen because y grows
     * downward.
     */
    float plusbas;
    float couleur;
    float saturat;
    float luminos;
    int plan;
    
    
    /**
     * Called on pf[0] but edits every drawn plane through the outer pf array. It raises the ground
     * by lowering sol in a tent centred on posx, and far planes change less because of the
     * division by a+1.
     */
    public void monte() {
      for (int a=0; a<nbplans; a++)
      for (int n=0; n<sizx; n++){ // amplitude moins à droite et à gauche
        // sizx/5 is 60 under integer division, so the amplitude is 5 at n=0, 2.5 at n=150 and near
        // 0 at n=299. Skipping n==0 on the left side keeps the centre from being changed twice.
        float amp=((float)sizx-n)/(sizx/5);
        pf[a].sol[floor(posx+n+sol.length)%sol.length]-=amp/(a+1);
        if(n!=0) pf[a].sol[floor(posx-n+sol.length)%sol.length]-=amp/(a+1);
      }
    }
    public void descend() {
      for (int a=0; a<nbplans; a++)
      for (int n=0; n<sizx; n++){ // amplitude moins à droite et à gauche
        float amp=((float)sizx-n)/(sizx/5);
        pf[a].sol[floor(posx+n+sol.length)%sol.length]+=amp/(a+1);
        if(n!=0) pf[a].sol[floor(posx-n+sol.length)%sol.length]+=amp/(a+1);
      }
    }
    
    /**
     * Projects every world column: column posx lands on screen centre and offsets shrink by plan,
     * so with plan 2 column posx+100 lands at x 200. Saturation is 255-36*plan and brightness
     * 18*plan+10, with plane 1 forced to 0 brightness.
     */
    public void place() {
      saturat=255-plan*(255/nbplans); // rapetisse avec la distance
      luminos=plan*(255/(nbplans*2))+10;
      if (plan==1) luminos=0;
      plusbas=0; // point le plus bas dans le plan
      for (int i=0; i<sol.length; i++) {
        solef[i]=c+(i-posx)/plan;
        solefy[i]=sol[i]/plan+perso.h/plan;
        // Columns more than half the ring away are shifted by one ring width, so the loop looks
        // seamless on both sides of the character.
        if (i>posx+sol.length/2) solef[i]-=sol.length/plan; // si on va trop à droite ou trop à gauche
        if (i<posx-sol.length/2) solef[i]+=sol.length/plan;
        // Only columns that land on screen write xsolef. When several land on the same pixel, the
        // highest index wins.
        if (floor(solef[i])>=0 && floor(solef[i])<=sizx){// position des points dans l'écran
          xsolef[floor(solef[i])]=i;
          if(max(plusbas, solefy[i])==solefy[i]) plusbas=solefy[i];
        }
      }
    }
    
    /**
     * The top edge follows the ground pixel by pixel. Plane 1 closes at the screen bottom; other
     * planes close 5 pixels below the next nearer plane's lowest point, since that plane is drawn
     * over them afterwards.
     */
    public void dessine() {
      fill(couleur, saturat, luminos);// remplissage du sol : couleur, saturation, luminosité
      beginShape();
      for (int colonne=0; colonne<=sizx; colonne++) {
        vertex(colonne, solefy[floor(xsolef[colonne])]);
      }
      if (plan==1) {
        vertex(sizx, sizy);
        vertex(0, sizy);
      }else {
        vertex(sizx, pf[plan-2].plusbas+5);
        vertex(0, pf[plan-2].plusbas+5);
      }
      endShape(CLOSE);
    }
    
    
    // const
    Plateformes(int plan) {
      // 300*7*2 gives 4200 world columns.
      pftaille = sizx*nbplans*2;
      sol    = new float[pftaille];
      solef  = new float[pftaille];
      xsolef = new float[sizx+1];
      solefy = new float[pftaille];
      
      couleur=(couleurglobale+random(-20,20))%255;
      this.plan=plan;
      
      // create the ground surface
      float increment=0;
      float increment_max=random(0,0.5f);
      // Seeds the last cell so the wrap-around index (i-1+len)%len gives sol[0] a predecessor.
      sol[sol.length-1]=floor(sizy-(sizy/3));
      for (int i=0; i<sol.length; i++) {
        // change slope according to random and max.min boundaries
        increment_max=constrain(increment_max+random(-0.01f, 0.01f), 0, 0.5f);
        // Random jitter bounded by increment_max (0..0.5) is clamped to [-1, 1], then pulled
        // toward 200: a previous height of 290 adds -0.03. Heights are kept within [100, 300].
        increment=constrain(increment+random(-increment_max, increment_max), -1, 1)+(sizy/3*2-sol[(i-1+sol.length)%sol.length])/(sizy*10);
        // add slope to the last position of the surface, with max/min constraints
        sol[i]=constrain(sol[(i-1+sol.length)%sol.length]+increment,sizy/3,sizy);
      }
      // raccorde la fin du sol à son début
      int i=sol.length-1;
      // Stitches the ring: it keeps regenerating forward from the last cell, overwriting the
      // start, until a new value is within 1 of the next stored one.
      while (abs(sol[i]-sol[(i+1)%sol.length])>1) {
        i=(i+1)%sol.length;
        increment_max=constrain(increment_max+random(-0.01f, 0.01f), 0, 0.5f);
        increment=constrain(increment+random(-increment_max, increment_max), -1, 1)+(sizy/3*2-sol[(i-1+sol.length)%sol.length])/(sizy*10);
        // add slope to the last position of the surface, with max/min constraints
        sol[i]=constrain(sol[(i-1+sol.length)%sol.length]+increment,sizy/3,sizy);
      }
    }
  }
  
  /**
   * The player character. y is its screen height and g its vertical speed, positive downward. a is
   * its tilt, where 3*HALF_PI is upright. h is a lift added to every plane's screen y, so the
   * world sinks as the character climbs.
   */
  class Persos {
    float y;
    float g;
    float a;
    float h;
    float[] ptx;
    float[] pty;
    
    boolean enfonce;
    /**
     * Remaining frames of left rotation. transporte2 requests one right rotation, and activeattend
     * counts down frames spent inside a portal.
     */
    int transporte;
    boolean transporte2;
    int activeattend;
    boolean saut;
    float vise;
    int numDT;
    
    /**
     * The slope over 4 columns around posx plus 3*HALF_PI gives the upright angle on flat ground.
     * Averaging with the old a moves the tilt halfway toward the target on each call.
     */
    public void calculeangle(){
    float angl=atan2((pf[0].sol[floor(posx+2)%pf[0].sol.length]-pf[0].sol[(floor(posx-2)+pf[0].sol.length)%pf[0].sol.length]), 4)+3*HALF_PI;
      if(enfonce) angl=3*HALF_PI;
      a=(a+angl)/2;
    }
  
    /**
     * Only teleports whose rout equals their nb can capture the character. Inside one, the
     * character eases halfway toward the portal each frame and its fall is damped.
     */
    public void serrure(){
      enfonce=false;
      for(int i=0; i<nbplans; i++){
      // Teleports.dessine left x at the anchor column and y at the base this frame, so this test
      // depends on pfelem having run first.
      if(teleport[i].rout==teleport[i].nb && abs(teleport[i].x-c)<10 && abs(teleport[i].y-perso.y)<10) {
        g/=1.5f;
        posx=(posx+teleport[i].x2)/2;
        perso.y=(perso.y+teleport[i].y)/2;
        enfonce=true;
        teleport[i].active = true;
        calculeangle();
        // Set to 15 on entry and decremented each frame, the counter reads 1 on the 15th
        // consecutive frame. That frame starts rout rotations and records the current plane in
        // numDT.
        if(activeattend<=0) activeattend=15;
        if(activeattend==1) {
        transporte=teleport[i].rout;
        vise=(teleport[i].y2-y)/transporte;
        numDT=teleport[i].plan;
        }
        activeattend--;
      }
    }
    // Only the return point of plane 1 is tested, the only one Revients.dessine marks.
    int i=0;
    if(abs(revient[i].x-c)<10 && abs(revient[i].y-perso.y)<10) {
      posx=(posx+revient[i].x2)/2;
      perso.y=(perso.y+revient[i].y)/2;
      enfonce=true;
      revient[i].active = true;
      calculeangle();
      if(activeattend<=0) activeattend=15;
      if(activeattend==1) transporte2 = true;
      activeattend--;
    }
    // Leaving every portal resets the countdown, so the 15 frames must be consecutive.
    if(enfonce==false) activeattend=0;
  }
  
  /**
   * A jump is allowed only on or below the ground line of plane 1. It sets an upward speed of 10
   * and doubles vmax, which clavier then lowers by 1 each frame.
   */
  public void saute(){
    if((y+g)>=pf[0].sol[floor(posx)]+h){
      vmax*=2;
      saut=true;
      g=-10;
      calculeangle(); // pour que 'a' soit 'dans le bon sens'
    }
  }
  
  public void place2(){
    y+=g;
    // Rising with g=-10 lowers y by 10 and raises h by 20, which shifts all planes down. h is
    // clamped to [0, 3000].
    h-=2*g; h=constrain(h,0,sizy*10);
    if(pressed['o']) g+=0.5f; // pour maintenir le saut. si on maintient 'o', alors il tombe moins vite, pour être plus haut.
    else g+=1.5f; // gravitation
  }
  
  /**
   * Skipped while a teleport rotation is running. On landing, y snaps to the ground plus h and the
   * tilt is updated; in the air the tilt turns with the speed.
   */
  public void place(){
    if(transporte==0){
      if((y+g)>=pf[0].sol[floor(posx)]+h){ // au sol
        saut=false;
        g=0;
        y=pf[0].sol[floor(posx)]+h;
        calculeangle();
        // With tilt t = a-3*HALF_PI, the character slides by cos(t)*t sideways and sin(t)*t
        // vertically, so t=0.2 moves posx by about 0.196.
        posx+=cos(a-3*HALF_PI)*(a-3*HALF_PI);
        y+=sin(a-3*HALF_PI)*(a-3*HALF_PI);
      }else {
        a+=vitesse/600;
      }
    }
  }
  
  /**
   * Two triangles pointing along a: an outer one 20 long with 10-pixel half-width, and an inner
   * white one.
   */
  public void dessine(){
    ptx[0]=c+cos(a+HALF_PI)*10; pty[0]=y+sin(a+HALF_PI)*10;
    ptx[1]=c+cos(a-HALF_PI)*10; pty[1]=y+sin(a-HALF_PI)*10;
    ptx[2]=c+cos(a)*20; pty[2]=y+sin(a)*20;
    ptx[3]=c+cos(a+QUARTER_PI/2)*10; pty[3]=y+sin(a+QUARTER_PI/2)*10;
    ptx[4]=c+cos(a-QUARTER_PI/2)*10; pty[4]=y+sin(a-QUARTER_PI/2)*10;
    ptx[5]=c+cos(a)*15; pty[5]=y+sin(a)*15;
    fill(0);
    if(enfonce) fill(100,50,0);
    triangle(ptx[0], pty[0],ptx[1], pty[1],ptx[2], pty[2]);
    fill(255);
    triangle(ptx[3], pty[3],ptx[4], pty[4],ptx[5], pty[5]);
  }
  
  // constructeur
  Persos(){
  g=0;
    ptx=new float[6];
  pty=new float[6];
    enfonce=false;
    transporte=0;
    transporte2=false;
    activeattend=0;
    saut=false;
  }
}
/**
 * A creature walking on plane nb+1. The fields ending in 2 are unscaled sizes; agit and dessine
 * divide them by plan. x2 is its world column, and x and y its screen position.
 */
class Baites{
  float x;
  float x2;
  float y;
  float y2;
  float ao; // toutes sortes d'angles...
  float d;
  float jl;
  float jg;
  float cr;
  float bl;
  float ht;
  float tr;
  float lt;
  float pr;
  float jl2;
  float jg2;
  float cr2;
  float bl2;
  float ht2;
  float tr2;
  float lt2;
  float pr2;
  float ob;
  float vc;
  int nb;
  int np;
  float nl;
  int plan;
  float[] ppx; // jambes
  float[] ppy;
  float[] pgx; // genoux
  float[] pgy;
  float[] psol;
  float[] pjx; // points des jupes
  float[] pjy;
  float semi;
  
  /**
   * The legs are built from points offset perpendicular to the hip-knee and knee-foot directions,
   * so each segment has width around its bone.
   */
  public void dessine() {
    jl=jl2/plan;
    bl=bl2/plan;
    ht=ht2/plan;
    pr=pr2/plan;
    lt=lt2/plan;
    jg=jg2/plan;
    cr=cr2/plan;
    tr=tr2/plan;
    fill(pf[nb].couleur, pf[nb].saturat, pf[nb].luminos+dmp*semi/plan);
    
    ellipse(x, y, cr*2, cr*2); // corps principal
    quad(x-tr, y-ht, x+tr, y-ht, x+cr, y, x-cr, y); // corps haut
    ellipse(x, y-ht, tr*2, tr*2);
    // yeux
    triangle(x+bl*cos(ao*PI/180), y+bl*sin(ao*PI/180)-ht, x, y+tr-ht, x+tr, y-ht);
    triangle(x+bl*cos(-ao*PI/180), y+bl*sin(-ao*PI/180)-ht, x, y-tr-ht, x+tr, y-ht);
    
    // jambes
    ellipse(x+ppx[0], y+ppy[0], jg, jg);
    ellipse(x+ppx[1], y+ppy[1], jg, jg); // pieds
    for(int i=0; i<2; i++){ // jambes et jupe
      float[] gpx = new float[7];
      float[] gpy = new float[7];
      gpx[0]=x+cr*cos(angle(pgx[i], pgy[i])+HALF_PI);
      gpy[0]=y+cr*sin(angle(pgx[i], pgy[i])+HALF_PI);
      gpx[1]=x+cr*cos(angle(pgx[i], pgy[i])+3*PI/2);// angle droit avec la jambe à partir de l'épaule
      gpy[1]=y+cr*sin(angle(pgx[i], pgy[i])+3*PI/2);
      
      gpx[2]=x+pgx[i]+(jg+cr)/2*cos(angle(ppx[i]-pgx[i], ppy[i]-pgy[i])+HALF_PI);
      gpy[2]=y+pgy[i]+(jg+cr)/2*sin(angle(ppx[i]-pgx[i], ppy[i]-pgy[i])+HALF_PI);
      gpx[3]=x+pgx[i]+(jg+cr)/2*cos(angle(pgx[i], pgy[i])+3*PI/2);// angle droit avec la jambe à partir du genou
      gpy[3]=y+pgy[i]+(jg+cr)/2*sin(angle(pgx[i], pgy[i])+3*PI/2);
      gpx[4]=x+pgx[i]+(jg+cr)/2*cos(angle(ppx[i]-pgx[i], ppy[i]-pgy[i])+3*PI/2);// angle droit avec la jambe à partir du genou
      gpy[4]=y+pgy[i]+(jg+cr)/2*sin(angle(ppx[i]-pgx[i], ppy[i]-pgy[i])+3*PI/2);
      gpx[5]=x+ppx[i]+jg/2*cos(angle(ppx[i]-pgx[i], ppy[i]-pgy[i])+HALF_PI);
      gpy[5]=y+ppy[i]+jg/2*sin(angle(ppx[i]-pgx[i], ppy[i]-pgy[i])+HALF_PI);
      gpx[6]=x+ppx[i]+jg/2*cos(angle(ppx[i]-pgx[i], ppy[i]-pgy[i])+3*PI/2);
      gpy[6]=y+ppy[i]+jg/2*sin(angle(ppx[i]-pgx[i], ppy[i]-pgy[i])+3*PI/2);
      
      quad(gpx[0], gpy[0], gpx[1], gpy[1], gpx[3], gpy[3], gpx[2], gpy[2]); // haut de jambe
      triangle(gpx[2], gpy[2], gpx[3], gpy[3], gpx[4], gpy[4]); // genou
      quad(gpx[2], gpy[2], gpx[4], gpy[4], gpx[6], gpy[6], gpx[5], gpy[5]); // bas de jambe
    }
    
    // np is 1..9, and the circles spread over a quarter turn toward the upper left of the head:
    // np=2 gives angles 0 and PI/4.
    for(int i=0; i<np; i++){ // pieds (un autre)
      ellipse(x-(tr+pr)*cos(QUARTER_PI*2/np*i), y-ht-(tr+pr)*sin(QUARTER_PI*2/np*i), pr*2, pr*2); // pied de sustentation... x et y sont en bas du blob.
    }
    for(int i=0; i<nl; i++){ // langue
      triangle(x-lt, y-(ht/nl*(i+1))/2, x, y-ht/nl*i, x, y-ht/nl*(i+1));
    }
    fill(200);
    ellipse(x+tr/3, y-tr/3-ht, constrain(tr/5, 2, tr), constrain(tr/5, 2, tr));
  }
  /**
   * The phase d advances 0.1 per frame. ao swings over [0, 2*ob] degrees, and the two feet trace
   * ellipses half a turn apart.
   */
  public void agit(){
    jl=jl2/plan;
    bl=bl2/plan;
    ht=ht2/plan;
    pr=pr2/plan;
    lt=lt2/plan;
    jg=jg2/plan;
    cr=cr2/plan;
    tr=tr2/plan;
    d+=0.1f;
    ao=sin(d)*ob+ob;
    float push=0;
    for(int i=0; i<2; i++){
      float pv=ppx[i];
      ppx[i]=cos(d*vc+i*PI)*jl;
      // push is the largest backward foot movement this frame, so a planted foot drives the body
      // forward.
      push=max(push, pv-ppx[i]);
      ppy[i]=jl*1.5f+sin(d*vc+i*PI)*jl;
    }
    
    // A screen shift is divided by plan, so the world step is push*plan: a push of 2 on plane 3
    // adds 6 columns.
    x2+=push*plan;
    x2=(x2+pf[nb].sol.length)%pf[nb].sol.length;
    x=pf[nb].solef[floor(x2)];
    for(int i=0; i<2; i++){
      int indicePied=(floor(x2+ppx[i]*plan)+pf[nb].sol.length)%pf[nb].sol.length;
      psol[i]=y2+ppy[i]-pf[nb].sol[indicePied]/plan;
    }
    // Subtracting the larger foot-below-ground offset lifts or drops the body so the lower foot
    // sits on the ground.
    y2-=max(psol[0],psol[1]);
    y=y2+perso.h/plan;
    for(int i=0; i<2; i++){
      pgy[i]=ppy[i]-jl;
      // Searches integer knee x values in 0..jl, right of the foot, for the knee-to-foot distance
      // closest to the leg length. It starts from last frame's pgx.
      for(float l=0; l<=jl; l++){
        if(abs(longueur(l, pgy[i], ppx[i], ppy[i])-jl)<abs(longueur(pgx[i], pgy[i], ppx[i], ppy[i])-jl) && l>ppx[i]) pgx[i]=l;
      }
    }
  }
  Baites(int nb, int plan){
    x=0;
    y=0;
    y2=0;
    ao=0; // angle des yeux
    ppx=new float[2];
    ppy=new float[2];
    pgx=new float[2];
    pgy=new float[2];
    psol=new float[2];
    pjx=new float[7];
    pjy=new float[7];
    semi=0.3f;
    
    // alea favours small values, so most creatures get small heads, feet and bodies.
    x2=random(pf[nb].sol.length);
    this.plan=plan;
    jl2=random(10, 60);
    tr2=alea(5, 30);
    bl2=random(tr2+5, tr2+30);
    ht2=random(0, 50);
    pr2=alea(2, 10);
    lt2=random(10, 20);
    jg2=alea(1, 20);
    cr2=alea(5, 50);
    ob=random(5, 22);
    vc=random(0.1f, 1);
    this.nb=nb;
    np=floor(alea(1, 10));
    nl=floor(random(1, 5));
  }
}
/**
 * A portal drawn over its ground. Its route rout (1..6) is how many planes it moves the character
 * forward, and it only works when rout equals nb.
 */
class Teleports{
  float x;
  float x2;
  float y;
  float y2;
  float[] ptx;
  float[] pty;
  float a;
  int plan;
  int nb;
  int rout;
  boolean active;
  int brille;
  float semi;
  
  /**
   * brille climbs 5 per frame while active, up to 150, and drops to 10 otherwise. active is
   * cleared after drawing, so serrure must set it again every frame to keep the glow.
   */
  public void dessine(){
    fill(pf[nb].couleur, pf[nb].saturat, pf[nb].luminos+dmp*semi/plan);
    if(active){
      brille=constrain(brille+5, 10, 150);
      fill(pf[nb].couleur, pf[nb].saturat+brille, pf[nb].luminos+dmp*semi/plan+brille);
    }else {
      brille=10;
    }
    beginShape();
    for(int i=0; i<ptx.length; i++){
      x=pf[nb].solef[floor(x2)]+ptx[i]/plan;
      y=pf[nb].sol[floor(x2)]/plan;
      y+=pty[i]/plan;
      y+=perso.h/plan;
      vertex(x, y);
    }
    endShape(CLOSE);
    y=pf[nb].sol[floor(x2)]/plan;
    y+=pty[1]/plan;
    y+=perso.h/plan;
    // Fills from the outline's base line down to the screen bottom, between the ptx[9] and ptx[2]
    // edges, so the portal appears rooted.
    rect(pf[nb].solef[floor(x2)]+ptx[9]/plan, y, pf[nb].solef[floor(x2)]+ptx[2]/plan-(pf[nb].solef[floor(x2)]+ptx[9]/plan), sizy-y);
    
    // la redirection:
    active=false;
    // The marker appears only on usable portals, and x is left at the anchor column that serrure
    // compares with c.
    if(rout==nb){
      fill(0, 200, 200);
      y=pf[nb].sol[floor(x2)]/plan;
      y+=pty[3]/plan;
      y+=perso.h/plan;
      x=pf[nb].solef[floor(x2)]+ptx[0]/plan;
      ellipse(x, y, 10, 10);
    }
    y=pf[nb].sol[floor(x2)]/plan;
    y+=pty[1]/plan;
    y+=perso.h/plan;
  }
  Teleports(int nb){
    ptx=new float[11];
    pty=new float[11];
    a=HALF_PI;
    active=false;
    brille=10;
    semi=0.7f;
    
    this.nb=nb;
    plan=nb+1;
    
    rout=floor(random(nbplans-1))+1;
    // Keeps x2 at least 30*rout columns before the end of the ring.
    x2=random(pf[nb].sol.length-30*rout);
    y2=random(sizy/2)+sizy/2;
    
    ptx[0]=0; pty[0]=-20;
    ptx[1]=10; pty[1]=0;
    ptx[2]=30; pty[2]=0;
    ptx[3]=10; pty[3]=-40;
    ptx[4]=30; pty[4]=-40;
    ptx[5]=30; pty[5]=-60;
    ptx[6]=-30; pty[6]=-60;
    ptx[7]=-30; pty[7]=-40;
    ptx[8]=-10; pty[8]=-40;
    ptx[9]=-30; pty[9]=0;
    ptx[10]=-10; pty[10]=0;
    
    // la redirection:
    float echelle=1;
    // echelle is the product of (i+1)/i for i up to rout, which telescopes to rout+1; a route of 3
    // scales the shape four times.
    for(int i=1; i<=rout; i++){ echelle*=(i+1.0f)/i; }
    for(int i=0; i<ptx.length; i++){
      ptx[i]*=echelle;
      pty[i]*=echelle;
    }
    
    // aplanit le sol autour du téléporteur
    for(int i=0; i<ptx[2]*2; i++){
      // Within ptx[2] columns of x2 the ground is set to y2. For rout 1, ptx[2] is 60, so columns
      // x2±59 are flat.
      if(i<ptx[2]){
        pf[nb].sol[(floor(x2+i)+pf[nb].sol.length)%pf[nb].sol.length]=y2;
        pf[nb].sol[(floor(x2-i)+pf[nb].sol.length)%pf[nb].sol.length]=y2;
      }else {
        // Over the next ptx[2] columns the weight of the old height rises from 0 to 1, blending
        // the flat pad back into the terrain.
        float proportion=(i-ptx[2])/ptx[2];
        pf[nb].sol[(floor(x2+i)+pf[nb].sol.length)%pf[nb].sol.length]=pf[nb].sol[(floor(x2+i)+pf[nb].sol.length)%pf[nb].sol.length]*proportion+y2*(1-proportion);
        pf[nb].sol[(floor(x2-i)+pf[nb].sol.length)%pf[nb].sol.length]=pf[nb].sol[(floor(x2-i)+pf[nb].sol.length)%pf[nb].sol.length]*proportion+y2*(1-proportion);
      }
    }
  }
}
/**
 * A return point. Only the one on plane 1 draws a marker, and serrure tests only revient[0]; it
 * triggers a one-plane rotation back.
 */
class Revients{
  float x;
  float x2;
  float y;
  float y2;
  float[] ptx;
  float[] pty;
  float a;
  int plan;
  int nb;
  boolean active;
  int brille;
  float semi;
  
  public void dessine(){
    fill(pf[nb].couleur, pf[nb].saturat, pf[nb].luminos+dmp*semi/plan);
    if(active){
      brille=constrain(brille+5, 10, 150);
      fill(pf[nb].couleur, pf[nb].saturat+brille, pf[nb].luminos+dmp*semi/plan+brille);
    }else {
      brille=10;
    }
    beginShape();
    for(int i=0; i<ptx.length; i++){
      x=pf[nb].solef[floor(x2)]+ptx[i]/plan;
      y=pf[nb].sol[floor(x2)]/plan;
      y+=pty[i]/plan;
      y+=perso.h/plan;
      vertex(x, y);
    }
    endShape(CLOSE);
    y=pf[nb].sol[floor(x2)]/plan;
    y+=pty[1]/plan;
    y+=perso.h/plan;
    rect(pf[nb].solef[floor(x2)]+ptx[9]/plan, y, pf[nb].solef[floor(x2)]+ptx[2]/plan-(pf[nb].solef[floor(x2)]+ptx[9]/plan), sizy-y);
    
    // la redirection:
    active=false;
    if(plan==1){
      y=pf[nb].sol[floor(x2)]/plan;
      y+=pty[5]/plan;
      y+=perso.h/plan;
      x=pf[nb].solef[floor(x2)]+ptx[0]/plan;
      ellipse(x, y, 20, 20);
      fill(127, 200, 200);
      ellipse(x, y, 10, 10);
    }
    y=pf[nb].sol[floor(x2)]/plan;
    y+=pty[1]/plan;
    y+=perso.h/plan;
  }
  Revients(int nb){
    ptx=new float[11];
    pty=new float[11];
    a=HALF_PI;
    active=false;
    brille=10;
    semi=0.5f;
    
    this.nb=nb;
    plan=nb+1;
    
    x2=random(pf[nb].sol.length-30);
    // Redraws x2 until it is at least rout*30 columns from the same plane's teleporter.
    while(abs(x2-teleport[nb].x2)<teleport[nb].rout*30){
      x2=random(pf[nb].sol.length-30);
    }
    y2=random(sizy/2)+sizy/2;
    
    ptx[0]=0; pty[0]=-20;
    ptx[1]=10; pty[1]=0;
    ptx[2]=30; pty[2]=0;
    ptx[3]=10; pty[3]=-40;
    ptx[4]=30; pty[4]=-40;
    ptx[5]=30; pty[5]=-60;
    ptx[6]=-30; pty[6]=-60;
    ptx[7]=-30; pty[7]=-40;
    ptx[8]=-10; pty[8]=-40;
    ptx[9]=-30; pty[9]=0;
    ptx[10]=-10; pty[10]=0;
    
    // aplanit le sol autour du point de retour
    for(int i=0; i<ptx[2]*2; i++){
      if(i<ptx[2]){
        pf[nb].sol[(floor(x2+i)+pf[nb].sol.length)%pf[nb].sol.length]=y2;
        pf[nb].sol[(floor(x2-i)+pf[nb].sol.length)%pf[nb].sol.length]=y2;
      }else {
        float proportion=(i-ptx[2])/ptx[2];
        pf[nb].sol[(floor(x2+i)+pf[nb].sol.length)%pf[nb].sol.length]=pf[nb].sol[(floor(x2+i)+pf[nb].sol.length)%pf[nb].sol.length]*proportion+y2*(1-proportion);
        pf[nb].sol[(floor(x2-i)+pf[nb].sol.length)%pf[nb].sol.length]=pf[nb].sol[(floor(x2-i)+pf[nb].sol.length)%pf[nb].sol.length]*proportion+y2*(1-proportion);
      }
    }
  }
}


/**
 * A swaying tree on one plane. Level i holds nbB^(i-1) branch tips, and tip j hangs from tip j/nbB
 * of the level below.
 */
class Arbres{
  float x;
  float x2;
  float y;
  int plan;
  int nb;
  float semi;
  
  // toutes ces infos concernent les branches:
  float taiB; // taille
  float larB; // largeur
  int nbB; // nombre de branches (par branche)
  float[] a; // angles
  int niv; // nb de sous-embranchements
  int totalBranches;
  float[] vi; // vitesse de bercage
  float[] it; // itérateur
  /**
   * px[level][j] and py[level][j] hold tip positions. totalBranches gives each row enough room for
   * the deepest level.
   */
  float[][] px; // points pour dessiner les branches
  float[][] py;
  
  public void agit(){
    x=pf[plan-1].solef[floor(x2)];
    y=pf[plan-1].sol[floor(x2)]/plan;
    y+=perso.h/plan;
    
    for(int i=0; i<nbB; i++){
      it[i]+=vi[i];
      // it advances under 0.01 radians per frame, so each a stays within HALF_PI±0.5.
      it[i]=it[i]%TWO_PI; a[i]=HALF_PI+sin(it[i])/2;}
  }
  public void dessine(){
    fill(pf[plan-1].couleur, pf[plan-1].saturat, constrain(pf[plan-1].luminos+dmp*semi/plan, 0, 255));
    px[0][0]=x;
    py[0][0]=y;
    px[1][0]=px[0][0];
    py[1][0]=py[0][0]-taiB/plan;
    // Level 1 is the trunk top, set straight up, and deeper levels are computed from their
    // parents.
    for(int i=2; i<niv; i++){
      int ma=(int)pow(nbB, i-1);
      for(int j=0; j<ma; j++){
        // Equivalent to HALF_PI+(a-HALF_PI)*i, so the sway grows with depth: a tilt of 0.3 becomes
        // 0.9 at level 3. Segments shrink as taiB/i.
        float sg=a[j%nbB]+(a[j%nbB]-HALF_PI)*(i-1);
        px[i][j]=px[i-1][floor(j/nbB)]+cos(sg)*(taiB/i/plan);
        py[i][j]=py[i-1][floor(j/nbB)]-sin(sg)*(taiB/i/plan);
      }
    }
    
    ellipse(px[0][0], py[0][0], larB/plan, larB/plan);
    for(int i=1; i<niv; i++){
      int ma=(int)pow(nbB, i-1);
      for(int j=0; j<ma; j++){
        float sg=a[j%nbB]+(a[j%nbB]-HALF_PI)*(i-1);
        // Half-widths taper from larB/i/2 at the parent to larB/(i+1)/2 at the tip. The minus sine
        // accounts for screen y growing downward.
        float lo1=larB/(i+1)/2/plan;
        float lo2=larB/i/2/plan;
        
        float capx=px[i][j]+cos(sg+HALF_PI)*lo1;
        float capy=py[i][j]-sin(sg+HALF_PI)*lo1;
        float cap2x=px[i-1][floor(j/nbB)]+cos(sg+HALF_PI)*lo2;
        float cap2y=py[i-1][floor(j/nbB)]-sin(sg+HALF_PI)*lo2;
        float cap3x=px[i][j]+cos(sg-HALF_PI)*lo1;
        float cap3y=py[i][j]-sin(sg-HALF_PI)*lo1;
        float cap4x=px[i-1][floor(j/nbB)]+cos(sg-HALF_PI)*lo2;
        float cap4y=py[i-1][floor(j/nbB)]-sin(sg-HALF_PI)*lo2;
        
        quad(capx, capy, cap2x, cap2y, cap4x, cap4y, cap3x, cap3y);
        ellipse(px[i][j], py[i][j], lo1*2, lo1*2);
      }
    }
    
  }
  
  Arbres(int nb){
    semi=1;
    
    taiB=random(40, 60);
    larB=random(10, 30);
    nbB=floor(random(2, 5));
    a=new float[nbB];
    niv=floor(random(3, 6));
    totalBranches=(int)pow(nbB, niv-1);
    vi=new float[nbB];
    it=new float[nbB];
    px=new float[niv][totalBranches];
    py=new float[niv][totalBranches];
    
    // Plans 1..pfEnTout, so about half the trees start on hidden planes.
    plan=floor(random(pfEnTout)+1);
    x2=random(pf[plan-1].sol.length);
    
    this.nb=nb;
    for(int i=0; i<nbB; i++){it[i]=0;vi[i]=random(.01f);a[i]=HALF_PI;}
  }
}
/**
 * Starts the sketch through PApplet.main with the class name.
 */
public static void main(String args[]) {
  PApplet.main(new String[] { "moteur" });
}

}
