package com.velvevo.ext.transparents;

import java.awt.Font;
import java.awt.font.FontRenderContext;

/**
 * Static helpers that pick a font size so a text fits a given height. TaillePoliceBloc also stores
 * its last result in static fields, which GetEspaceAvantParagraphe then reads. Each call to
 * TaillePoliceBloc overwrites those fields.
 */
public class MiseEnPage {
	//staticattributes:

	/**
	 * reference du dernier bloc enregistre
	 */
	private static Bloc vLastBloc;
	/**
	 * hauteur totale disponible pour la mise en page du bloc
	 */
	private static int vLastHeightDispo;
	/**
	* largeur disponible pour la mise en page du bloc
	*/
	private static int vLastLargeurDispo;
	/**
	* taille de police optimale pour la mise en page du bloc
	*/
	private static int vLastSizePoliceBlock;
	
	//launch method:
	/**
	*fonction launcheur pour les tests
	*@param args parametres du programm
	*/
	public static void main(String[] args){
	// Each "$mepLigne$" marker starts a new paragraph of the block. Text placed before the first
	// marker is not counted.
	String texte2 = 
		"$mepLigne$Types de données $mepLigne$Particula$mepLigne$Opérateur de concaténation $mepLigne$Les séquences $mepLigne$Fonctions à connaitres $mepLigne$Dictionnaire de données";
		try{
	Tests(texte2, 242);
		}
	catch(Exception e)
	{
		System.err.println("erreur");
	}
	}	//------------ fonctions de mise en page -----------//
	
	/**
	 * fonction permettant de tester la fonction permettant de rentrer dans la hauteur d'un espace imparti un bloc.
	 * Pour ce test, on va uliliser une dichotomie sur la taille de police optimale.
	 * @param texte
	 */
	public static Float Tests(String texte, int largeur){
		
		try{
		Font fonttest =	new Font("Helvetica",Font.PLAIN,20);
	

		Bloc bloctest = new Bloc(texte,fonttest);
		
		// With bounds 21 and 22 the start size is (21+22)/2 = 21, because the integer division
		// drops the half.
		System.out.println(bloctest.getSizeFontOptimaleHeight(200,largeur,21,22));
		
		// Returns 0 on success and -1 on failure. The chosen size is only printed.
		return new Float(0.0F);

		}
		catch(Exception e){
		System.err.println("ERREUR de traitement du texte:"+texte);
		return new Float(-1.0F);
		}

	}//Tests

	/**
	 * routine permettant d'obtenir une taille de police optimale pour la mise en page d'un bloc
	 * @param hauteurTotale (int) hauteur totale donnee par le sqelette pour l'integration du bloc
	 * @param texte (String) le contenu du bloc
	 * @param largeurDispo (int) largeur disponible pour la mise en page ( FoP : charger dans la variable)
	 * @param tailleMin (int) taille minimale de l'ecriture
	 * @param tailleMax (int) taille maximale de l'ecriture
	 * @param hauteurUtilisee (int) hauteur utilise par les autres elements de la page
	 * @return taille de la police, -1 en cas d'erreur
	 */
	public static int TaillePoliceBloc(int hauteurTotale,String texte, int largeurDispo,int tailleMin,int  tailleMax, int hauteurUtilisee){
			try{
				// Size 20 is only a placeholder here: Phrase.getHeight rebuilds the font at each
				// tested size and keeps only the name and style.
				Font font =	new Font("Helvetica",Font.PLAIN,20);
				
				Bloc unBloc = new Bloc(texte,font);
				
				// The target height is what remains after the other elements of the page. For
				// example, 600 total minus 150 used gives 450.
				int taille = unBloc.getSizeFontOptimaleHeight(hauteurTotale-hauteurUtilisee,largeurDispo,tailleMin,tailleMax);
				
				//on enregistre les valeurs
				MiseEnPage.vLastBloc = unBloc; 
				MiseEnPage.vLastLargeurDispo = largeurDispo;
				MiseEnPage.vLastSizePoliceBlock = taille;
				// These statics must hold values from the same call, because
				// GetEspaceAvantParagraphe combines them. They are written only after the size
				// search returns without error.
				MiseEnPage.vLastHeightDispo = hauteurTotale-hauteurUtilisee;
				
				System.out.println("Hauteur deja utilisee: "+hauteurUtilisee);
				System.out.println("Taille du bloc: "+taille);
				
				return taille;
				}
				catch(Exception e){
				System.err.println("ERREUR de mise en page: '"+texte+"'");
				// On any exception the static fields keep the values from the previous successful
				// call.
				return -1;
				}
		
	}//TaillePoliceBloc
	
	/**
	 * Computes the space to put before each line from the block stored by the last
	 * TaillePoliceBloc call. The result is never smaller than espaceMin. If no block was stored
	 * yet, or the block has no marker (zero lines), the exception is caught and -1 is returned.
	 */
	public static int GetEspaceAvantParagraphe(int espaceMin){
		try{
			//utilise les attributs de class, dernier bloc calcule
			int espaceLibre = 0;
			int hauteurBloc = MiseEnPage.vLastBloc.getHeight(MiseEnPage.vLastLargeurDispo, MiseEnPage.vLastSizePoliceBlock);
			int nbLignes = MiseEnPage.vLastBloc.getNbLignes();
			// Integer division happens before the rounding. For example, 300 available minus a 240
			// block over 6 lines gives 10. A block taller than the space gives a negative value,
			// which espaceMin then replaces.
			int espaceInterParagraphes = Math.round((MiseEnPage.vLastHeightDispo-hauteurBloc)/nbLignes);
			
			espaceLibre = (espaceInterParagraphes >= espaceMin?espaceInterParagraphes:espaceMin);
			
			System.out.println("Espace avant ce bloc: "+espaceInterParagraphes);
			
			return espaceLibre;
			}
			catch(Exception e){
			System.err.println("ERREUR de calcul de l'espace inter-bloc. Texte: '"+vLastBloc+"'");
			return -1;
			}
	}
	
	public static int TaillePoliceParagraphe(int hauteurCible,String texte, int largeur,int tailleMin, int tailleMax){
		try{
			// As in TaillePoliceBloc, only the font name and style matter here. The size is
			// replaced during the search.
			Font font =	new Font("Helvetica",Font.PLAIN,10);
			Phrase unePhrase = new Phrase(texte,font);
			
			int taille = unePhrase.getSizeFontOptimaleHeight(hauteurCible,largeur,tailleMin,tailleMax);
			
			System.out.println("Taille du bloc: "+taille);
			
			return taille;
			}
			catch(Exception e){
			System.err.println("Erreur de mise en page: '"+texte+"'");
			return -1;
			}
	}
	
//-----------------------------classes de manipulation des objets de mise en page : mots, paragraphes et 'blocs'---------------------------//	
	/**
	 * classe des mots: une classe permetttant l'optimisation du calcul de la taille
	 * d'un bloc de paragraphes, car la largeur occupee par le mot est calculee
	 * a l'initialisation et a chaque changement de police.
	 */
	public static class Mot{
		/**
		 * Holds one word with its width cached for the current font. The height is recomputed on
		 * each call.
		 */
		private String vMot;
		private Font vPolice;
		private double vPlaceOccupee = 0;
		
		private FontRenderContext sFrc = new FontRenderContext(null,false,false);
		
		public Mot(String mot,Font police){
			vMot = mot;
			vPolice = police;
			vPlaceOccupee = vPolice.getStringBounds(vMot,sFrc).getWidth();
		}//Mot
		
		/**
		 * retourne (double) la largeur occupee par le mot s'il etait place sans retour a la ligne
		 * @return double
		 */
		public double getWidth(){
			return vPlaceOccupee; 
		}
		
		/**
		 * retourne la hauteur occupe par le mot selon sa police.
		 * @return (double)
		 */
		public double getHeight(){
			return vPolice.getStringBounds(vMot,sFrc).getHeight();
		}
		
		/**
		 * @return String
		 */
		public String getMot(){
			return vMot;
		}
		
		public void setPolice(Font police){
			vPolice = police;
			// The cached width must be refreshed on every font change, otherwise line counts would
			// use the old size.
			vPlaceOccupee = vPolice.getStringBounds(vMot,sFrc).getWidth();
		}
		
	}//classe Mot
	
	/**
	 * classe des paragraphes : une classe permettant l'optimisation du calcul de la taille 
	 * du bloc, grace a ses attributs objets.
	 */
	public static class Phrase{
		//attributes:
		private String vChaine;
		private Font vPolice;
		/**
		 * Has one entry per space in vChaine plus one. Each font change rebuilds it.
		 */
		private Mot vTabMots[];
		
		public Phrase(String chaine, Font police){
			vChaine = chaine;
			vPolice = police;
			setTabMots();
		}//Phrase
		/**
		 * Permet de savoir le nombre de lignes que occupe ce paragraphe dans un autre bloc (colonne), 
		 * d'une taille donnee, dans une police donnee.
		 * @param largeur (int)Gere par l'utilisateur de la classe: largeur totale en pixel
		 * @param police (Font)
		 * @return (int) nombre de ligne total occupe par ce paragraphs
		 */
		public int getNbLignes(int largeur, Font police){
			this.setFont(police);
			return this.getNbLignes(largeur);
		}//getNbLignes
		
		/**
		 * Permet de savoir la hauteur occupee par ce paragraphe ou de recuperer l'espace restant,
		 * pour mieux placer les paragraphe, en fonction de la place disponible.
		 * @param largeur (int)Gere par l'utilisateur de la classe: largeur totale en pixel
		 * @param taille (int) Gere par l'utilisateur de la classe, pour voir quelle sera la taille du bloc occupee
		 * @return (double) hauteur totale occupe par ce paragraphs.
		 */
		public double getHeight(int largeur, int taille){
			String nomPolice = this.vPolice.getName();
			int style = this.vPolice.getStyle();
			
			Font nouvellePolice = new Font(nomPolice,style,taille);
			this.setFont(nouvellePolice);
			// Height is the line count times the height of the first word at the new font. This
			// assumes every line has the same height.
			return this.getNbLignes(largeur)*this.vTabMots[0].getHeight();
		}
		
		/**
		 * permet de savoir le nombre de lignes total necesare, pour mettre le maximum
		 * de mots possible sur une ligne ( du bloc )
		 * (objet phrase instancie dans une police, de maniere a optimiser
		 * le fonctionnement algorithmique, on peut calculer le nombre total de lignes d'un coup.
		 * @param largeur (int)
		 * @return (int) nombre de lignes total de la chaine
		 */
		public int getNbLignes(int largeur){		
			// Starts at 1, so an empty string or a single word still counts as one line.
			int nombreLignes = 1;		
			double tailleTotale = 0;	//la taille de la ligne acutellement en cours de rempliage
			
			for (int compt = 0 ; compt < this.getNbMotsPhrase();compt++){
				
				// Greedy fill: a word goes on the current line if the running width stays within
				// largeur. Words after the first keep their leading space, so spaces are counted
				// in the widths. For example, widths 40, 50, 30 with largeur 100 give 40, then 90,
				// then 120, which is too wide, so the result is 2 lines.
				if(tailleTotale + vTabMots[compt].getWidth() <= largeur ){
					//la ligne n'est pas encore remplie								
					tailleTotale += vTabMots[compt].getWidth();
				}						
				else{
					//la ligne est remplie
					nombreLignes += 1;
					// A word wider than largeur still takes a single line of its own. It is never
					// split.
					tailleTotale = vTabMots[compt].getWidth();
				}						
			}
			
			return nombreLignes;
		}//getNbLignes
		
		/**
		 * Steps one size at a time from the midpoint toward the target height. The search stops
		 * when the direction reverses, when the height matches, or when it reaches tailleMin or
		 * tailleMax; a tailleMax reached while growing that is too tall steps back by one.
		 */
		public int getSizeFontOptimaleHeight(int hauteurCible,int largeur, int tailleMin, int tailleMax){
			
			//variables et attribut de police:
			String etat = "";
			String nomPolice = this.vPolice.getName();
			int style = this.vPolice.getStyle();

			//mise en oeuvre de la dichotomie
			//----------------------------------------------------------------------
			int tailleTest = Math.round((tailleMin+tailleMax)/2); 	//la taille du texte teste ici
			Font fontTest = new Font(nomPolice,style,tailleTest); 	//creation de la police a tester
			
			double hauteurMarquee = this.getNbLignes(largeur,fontTest)*vTabMots[0].getHeight(); //prends en comptre les taille de phrases.
			
			//avancement de la dichotomie:
			
			while (etat!="fin"){
				
				if (tailleTest <= tailleMin){
					etat = "fin";
					tailleTest = tailleMin;
				}
				else if(tailleTest >= tailleMax && !(etat == "inf" && hauteurMarquee > hauteurCible)){
					etat = "fin";
					tailleTest = tailleMax;
				}	
				else{

					if(hauteurMarquee < hauteurCible){
						
						if (etat == "sup"){
							etat = "fin";
						}
						else{
							tailleTest++;
							etat = "inf";
						}						
					}//<hauteurCible

					else if (hauteurMarquee > hauteurCible){
						
						if(etat == "inf"){
							// The size had been growing and is now too tall, so it steps back to
							// the last size that fitted.
							tailleTest--;
							etat = "fin";
						}
						else{
							tailleTest--;
							etat = "sup";
						}
					}//>hauteurCible
					
					else if(hauteurMarquee == hauteurCible){
						etat = "fin";
					}//==hauteurCible
				}//Autres cas 
				
				fontTest = new Font(nomPolice,style,tailleTest); 
				hauteurMarquee = this.getNbLignes(largeur,fontTest)*vTabMots[0].getHeight();
			
			}//while
			
			return tailleTest;
			
		}//getSizeFontOptimaleHeight
				
		
		/**
		 * Same stepping search as getSizeFontOptimaleHeight, but it compares the number of lines
		 * with nbLignesCible instead of comparing heights.
		 */
		public int getSizeFontOptimaleLigne(int nbLignesCible,int largeur, int tailleMin, int tailleMax){
			
			//variables et attribut de police:
			String etat = "";
			String nomPolice = this.vPolice.getName();
			int style = this.vPolice.getStyle();
			
			//mise en oeuvre de la dichotomie
			//----------------------------------------------------------------------
			int tailleTest = Math.round((tailleMin+tailleMax)/2); 	//la taille du texte teste ici
			Font fontTest = new Font(nomPolice,style,tailleTest); 	//creation de la police a tester
			
			int nbLignesMarque = this.getNbLignes(largeur,fontTest);
			
			
			//avancement de la dichotomie:
			
			while (etat!="fin"){
				
				if (tailleTest <= tailleMin){
					etat = "fin";
					tailleTest = tailleMin;
				}
				else if(tailleTest >= tailleMax && !(etat == "inf" && nbLignesMarque > nbLignesCible)){
					etat = "fin";
					tailleTest = tailleMax;
				}	
				else{
					if(nbLignesMarque < nbLignesCible){
						
						if (etat == "sup"){
							etat = "fin";
						}
						else{
							tailleTest++;
							etat = "inf";
						}						
					}//<nbLignesCible

					else if (nbLignesMarque > nbLignesCible){
						
						if(etat == "inf"){
							tailleTest--;
							etat = "fin";
						}
						else{
							tailleTest--;
							etat = "sup";
						}
					}//>nbLignesCible
					
					else if(nbLignesMarque == nbLignesCible){
						etat = "fin";
					}//==nbLignesCible
				}//Autres cas 
				
				fontTest = new Font(nomPolice,style,tailleTest); 
				nbLignesMarque = this.getNbLignes(largeur,fontTest);
			
			}//while
			
			return tailleTest;
			
		}//getSizeFontOptimaleLigne
		
		
		
		/**
		 * Rebuilding the words is needed because each Mot caches its width for one font.
		 */
		private void setFont(Font police){
			this.vPolice = police;
			this.setTabMots();
		}//setFont
		
		/**
		 * affichage simple pour verification
		 */
		public String toString(){
			String test = " ";
			for(int compt = 0;compt<(this.getNbMotsPhrase()); compt++){
				test+=vTabMots[compt].getMot();
				test+=" ";
				test+=vTabMots[compt].getWidth();
				test+="; ";
			}
			return test;
		}
		
/*-----------------------------------------------------------------------------------
 * 		ATTRIBUTES METHODS
 *-----------------------------------------------------------------------------------*/
		/**
		 * formation du tableau
		 */
		private void setTabMots(){
			//le tabelau qui a etre cree
			Mot tabMotCree[] = new Mot[this.getNbMotsPhrase()];
			
			//gestion de la chaine:
			int tailleChaine = vChaine.length();
			int iterator = 0;
			int positionCurseur = 0;
			int positionPrecedente = 0;
			
			tabMotCree[0] = new Mot(vChaine,vPolice);
			for(int compt = 0;compt < tailleChaine; compt++){
					
				if(vChaine.charAt(compt)==' '){
		
					positionPrecedente = positionCurseur;
					positionCurseur = compt;
					// Cuts from the previous space up to this one. Every word except the first
					// therefore starts with its space.
					tabMotCree[iterator] = new Mot(vChaine.substring(positionPrecedente,positionCurseur),vPolice);
					iterator += 1;
				}
				
				// Runs for every character, so the last slot always ends up holding the text after
				// the last space seen.
				tabMotCree[iterator] = new Mot(vChaine.substring(positionCurseur),vPolice);
		
			}//for	
			
			vTabMots = tabMotCree;

		}
			
		/**
		 * Counts spaces plus one, so consecutive spaces produce empty words. This count must match
		 * the slots that setTabMots fills.
		 */
		private int getNbMotsPhrase(){
			int nbMots=1; //toujours au moins un mot dans le bloc de texte
			int tailleChaine = vChaine.length();

			for(int compt = 0;compt<tailleChaine ;compt++){
				if(vChaine.charAt(compt)==' '){
					nbMots+=1;
				}
			}
			
			return nbMots;
		}
	}//Sous classe Phrase
	
	/**
	 * A block of paragraphs separated by "$mepLigne$" markers. Each paragraph keeps its own word
	 * table.
	 */
	public static class Bloc{
		//attributes
		private String vBloc;
		private Font vPolice;
		private Phrase vTabPhrases[];
		
		public Bloc(String bloc, Font police){
			vBloc = bloc;
			vPolice = police;
			this.setTabPhrases();
		}//Bloc
		
		/**
		 * calcul de la taille optimale de la police en fonction de la largeur, de la hauteur et des tailles de police minimales.
		 * Une boucle de dichotomie va completer l'essentiel du travail.
		 * @param hauteurCible (int)
		 * @param largeur (int)
		 * @param tailleMin (int)
		 * @param tailleMax (int)
		 */
		public int getSizeFontOptimaleHeight(int hauteurCible,int largeur,int tailleMin, int tailleMax){
			
			//variables et attribut: 
			boolean trouvee = false;
			
			//---------------------------------variables pour la dichotomie:
			int tailleDepart = Math.round((tailleMin+tailleMax)/2); 	//la taille de depart pour la dichotomie 
			int tailleTest = tailleDepart; 								//la taille du texte teste ici
			
			int hauteurMarquee = this.getHeight(largeur,tailleTest); 	//la plus grande hauteur marque lors de la taille h pour la largeur l.
			
			int tailleSup = tailleMax;									//valeur tampon utilise pour stocker taille minisup
			int tailleInf = tailleMin;									//valeur tampon utilisee pour stocker taille mini inf
			
			int tailleTestPrec = 0;										//taille test deja utilisee au rang precedent, si jamais on retombe dessus, c'est que l'operation est finie.
			
			boolean finish = false;
			
			//test des bornes:
			if (this.getHeight(largeur,tailleMin)>hauteurCible){
				finish = true;
				tailleTest= tailleMin;
			}
			if (this.getHeight(largeur,tailleMax)<hauteurCible){
				finish = true;
				tailleTest= tailleMax;
			}
			
			//--------------------------------- mise en oeuvre de la dichotomie
			while (tailleSup!=tailleInf && finish==false){
						
				if(hauteurMarquee > hauteurCible){
					//on doit baisser la taille de la police
					tailleSup = tailleTest;
					// Integer halving. With bounds 21 and 22 this always gives 21, so the loop
					// ends when the same size comes back.
					tailleTest = Math.round((tailleSup+tailleInf)/2);
					hauteurMarquee = this.getHeight(largeur,tailleTest);
				}
				else{
					//on doit augmenter la taille de la police
					tailleInf = tailleTest;
					tailleTest = Math.round((tailleSup+tailleInf)/2);
					hauteurMarquee = this.getHeight(largeur,tailleTest);
				}
				
				// A size seen on the previous step means the interval can no longer shrink.
				if(tailleTest == tailleTestPrec){
					//on a deja utilise cette taille de police
					finish = true;
				}
				else{
					tailleTestPrec = tailleTest;
				}		
			
			}//while
			
			return tailleTest;
			
		}//getSizeFontOptimale
		
		/**
		 * retourne le bloc en chaine de caractere
		 */
		public String toString(){
			return vBloc;
		}
		
//------------------------------------------------ attributes MEthods: --------------------------
		/**
		 * obtient (par comptatibilisation des apparitions du marqueur de mise en page) le nombre de ligne total de texte (en attendant)
		 * @return
		 */
		private int getNbLignes(){
			// Counts the markers. This count sets the size of vTabPhrases, so both methods must
			// use the same marker.
			int compt = 0;
			
			String balise = "$mepLigne$";
			int indexDebutRecherche = 0;
			
			//recherche de la premiere occurrence
			int posTrouvee = this.vBloc.indexOf(balise,indexDebutRecherche);
			
			//boucle de comptabilisation
			while(posTrouvee != -1){
				
				//determination du marqueur d'arret de la recherche et de recherche prochaine trouve (occurrence suivante)
				indexDebutRecherche = posTrouvee+balise.length();
				posTrouvee = this.vBloc.indexOf(balise,indexDebutRecherche);		
				
				//incrementation du compteur
				compt++;
			}

			return compt;
		}

		/**
		 * creation du tableau des phrases du bloc,
		 * separees par le marqueur de mise en page, et stockage
		 */
		private void setTabPhrases(){
			//le tabelau qui a etre cree
			Phrase tabPhraseCree[] = new Phrase[this.getNbLignes()];
			
			//gestion de la chaine:
			String balise = "$mepLigne$";
			int indexDebutRecherche = 0;
			int iterator = 0;
			
			//recherche de la premiere occurrence
			int posTrouvee = this.vBloc.indexOf(balise,indexDebutRecherche);;			
			
			try{
			//boucle de creation des phrases
			while(posTrouvee != -1){
				
				//determination du marqueur d'arret de la recherche et de recherche prochaine trouve (occurrence suivante)
				indexDebutRecherche = posTrouvee+balise.length();
				posTrouvee = this.vBloc.indexOf(balise,indexDebutRecherche);		
						
				if(posTrouvee != -1 ){
					tabPhraseCree[iterator] = new Phrase(this.vBloc.substring(indexDebutRecherche,posTrouvee),this.vPolice);
				}
				else{
					// The last paragraph runs to the end of the string.
					tabPhraseCree[iterator] = new Phrase(this.vBloc.substring(indexDebutRecherche),this.vPolice);	
				}
				//incrementation du compteur
				iterator++;
			}
			
			this.vTabPhrases = tabPhraseCree;
			}
			catch(Exception e){
				// On failure vTabPhrases stays unset, and any later height computation will throw.
				System.err.println(e.getStackTrace());
			}
		}
		
		/**
		 * calculer la hauteur totale occupe par le bloc dans une colonne de largeur donnee.
		 * @param largeurDispo (int) en point TYPO
		 * @param taillePolice (int) en point TYPO
		 * @return hauteur totale (en point typo) necessaire au bloc pour etre affiche
		 */
		private int getHeight(int largeurDispo, int taillePolice){
			int hauteurTotale = 0;
			
			// Sums the paragraph heights. Each paragraph's font is resized to taillePolice as a
			// side effect.
			for(int compt = 0; compt<this.getNbLignes();compt++){
				hauteurTotale += vTabPhrases[compt].getHeight(largeurDispo,taillePolice);
			}
			
			return hauteurTotale;
		}//getHeight
			
	}//class Bloc
}
