package com.telveza.utils;

import android.graphics.Paint;

import com.telveza.engine.MainMenu;
import com.telveza.gui.GuiQuadMatrix;

import javax.microedition.khronos.opengles.GL11;

/**
 * Holds one label per character code from 0 to 255, all packed into a single texture; the char
 * value itself is the index into mLabelTab.
 */
public class LabelAscii{
	//le char contenu dans array est utilise comme valeur de l'index pour cette structure, de 0 a 255
	// il faut verifier donc is l'index est dans la tranche. (la non initialisation de la tableau permet d'inhiber un index si necessaire)
	public 		LabelMaker.Label[]		mLabelTab;				// tableau qui contient les label qui sont ajoutes dans la texture servant a ecrire les petits caracteres
	private 	LabelMaker 				mLabelMaker;
	private		String					mAsciiString;			// donne un string de caracteres qui seront affiche a l'ecran ( avec leur mLabelTab als graphiques correspondant)
	private		Paint					mLabelPaint;
	private 	float					mCharacterHeight;
	private 	MainMenu	            mainMenu;
	private 	Character	            mDefaultValue;			// caractere par defaut (il est automatiquement ajoute dans le tableau des labels)
	//--------------------------
	private     int                     mMaxTextureWidth;
	private     int                     mMaxTextureHeight;


	public LabelAscii(MainMenu menu, String asciiString, Character defaultValue, Paint labelPaint, int maxTextureWidth, int maxTextureHeight){
		mLabelTab = null;
		mLabelMaker = null;
		mAsciiString = null;
		mLabelPaint = null;
		mCharacterHeight =0.f;

		mainMenu = menu;
		mAsciiString = asciiString;
		mDefaultValue = defaultValue;
		mLabelPaint = labelPaint;
		mMaxTextureWidth = maxTextureWidth;
		mMaxTextureHeight = maxTextureHeight;
		mLabelTab = new LabelMaker.Label[256];
		for( int n=0; n < 256; n++){ mLabelTab[ n ] = null;};
	}

	/**
	 * Throws if the string is null or empty. Each call rebuilds the table, so slots from a
	 * previous default fill do not carry over.
	 */
	public void		Initialize(GL11 gl) throws Exception{
		if ( mAsciiString == null || mAsciiString.length() == 0 ) throw new Exception("Invalid String");
		// remise a null tous les slot d'elements de la texture
		for( int n=0; n < 256; n++){ mLabelTab[ n ] = null;};

		// creation ou recreation du labelmaker
		if ( mLabelMaker != null ) mLabelMaker.shutdown( gl );
		else {
			mLabelMaker = new LabelMaker(true, mMaxTextureWidth, mMaxTextureHeight);  // premiere creation de l'objet (doit etre fait une fois)
		}
		// initialisation du labelmaker a partir du vieux, ou la premiere fois, a partir de zéro
		mLabelMaker.initialize( gl );
		mLabelMaker.beginAdding( gl );

		// string des caracteres a ajouter dans la texture
		int count = mAsciiString.length();
		for ( int i = 0; i < count; i++ )
		{
			String	digit = mAsciiString.substring(i,i+1);
			char	codeAscii = mAsciiString.charAt(i);
			// Characters above 255 have no slot and are skipped. A repeated character is added to
			// the texture only once.
			if ( codeAscii >= 0 && codeAscii < 256 ){
				if ( mLabelTab[codeAscii] == null ) {   // si l'element n'existe pas encore
					int id = mLabelMaker.add( gl, digit, mLabelPaint  );
					mLabelTab[codeAscii] = mLabelMaker.getLabel( id );
					// Ends up as the height of the last new label. Every text scaling uses this
					// single height, so all labels are expected to share it.
					mCharacterHeight = mLabelTab[codeAscii].height;				// charcter height
				}
				// sinon la definition de l'element existe deja, on fait rien
			}
			else continue;      // on skip ce pauvre character qui ne peut pas etre traiter
		}
		// ajout du caractere par defaut si existant
		if ( mDefaultValue != null){
			int defaultValueCodeAscii = mDefaultValue.charValue();
			if ( defaultValueCodeAscii >= 0 && defaultValueCodeAscii < 256 ) {   // test de la validite du character
				if ( mLabelTab[defaultValueCodeAscii] == null ){        // on ajoute le label avec le mLabelMaker
					int id = mLabelMaker.add(gl, mDefaultValue.toString(), mLabelPaint);
					mLabelTab[defaultValueCodeAscii] = mLabelMaker.getLabel(id);
				}
				// sinon il existait, de cette maniere on le conserve plutot qu'on reajoute un duplicata

				// puis on remplit toutes les autres definitions avec le caractere par defaut
				LabelMaker.Label defaultLabel = mLabelTab[defaultValueCodeAscii];
				// After this fill every slot is non-null, so unknown characters draw as the
				// default. With no usable default, they are skipped and add no width.
				for ( int n=0; n < 256; n++){
					if ( mLabelTab[n] == null ) mLabelTab[n] = defaultLabel;
				}
			}
			// soit le caractere depasse les limites de la tranche de l index, on l'utilise pas, sinon il est declare comme utilise comme defaut
		}
		mLabelMaker.endAdding( gl );
	}
	/**
	 * countDigits must not exceed txt.length.
	 */
	public float   	GetTotalWidth( char[] txt, int countDigits ){
		float totalWidth = 0;
		for ( int i = 0; i < countDigits ; i++){
			char ind = txt[i];
			if ( ind >=0  && ind < 256 && mLabelTab[ind] != null){
				totalWidth += mLabelTab[ind].width;
			}
		}
		return totalWidth;
	}
	public float	GetScaledTextTotalWidth( String txt, float height){
		return GetScaledTextTotalWidth( txt.toCharArray(), txt.length(), height);
	}
	public float	GetScaledTextTotalWidth( char[] txt, int countDigits, float height){
		float	totalWidth = GetTotalWidth( txt, countDigits );
				// If the label height is 20 and the requested height is 10, the width is halved.
				// The height stays 0 if no label was ever added.
				totalWidth *= (height / mCharacterHeight );
		return totalWidth;
	}
	public float	GetCharacterWidth(char c){
		int ind = c;
		//si l'index est contenu dans la tranche
		if (  ind >=0 && ind < 256 && mLabelTab[ind] != null  ) return mLabelTab[ind].width;
		return 0;
	}
	public float	GetCharacterHeight(){
		return mCharacterHeight;
	}
	public void  	WriteText(GL11 gl, float posX, float posY, float textDigitHeight, char[] txt, int countDigits ){
		float currentPosition = posX;			// position du curseur
		gl.glEnable(GL11.GL_TEXTURE_2D);
		mLabelMaker.mTexture.BindTexture( gl );
		GuiQuadMatrix guiQuad = mainMenu.mGui.mGuiQuadBis;

		// liaison des buffers du labelmaker
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mLabelMaker.mVertexBuffer.mVertBufferId);
		gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mLabelMaker.mVertexBuffer.mTextureCoordBufferId);
		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mLabelMaker.mVertexBuffer.mIndexBufferId);
		float txtHeightRatio = textDigitHeight / mCharacterHeight;  // ratio de la hauteur

		for ( int i = 0; i < countDigits ; i++){
			char ind = txt[i];
			if ( ind >= 0 && ind < 256 && mLabelTab[ind] != null) {
				float characterScaledWidth = mLabelTab[ind].width * txtHeightRatio;
				guiQuad.SetPosition(currentPosition, posY, characterScaledWidth, textDigitHeight);	// change la position du quad a dessiner pour chaque lettre
				// Replaces the current modelview matrix for each character, so the caller's matrix
				// is not kept after this call.
				gl.glLoadIdentity();
				gl.glMultMatrixf(guiQuad.mModelviewMatrix, 0);
				// The offset counts indices and each index is an unsigned short, so it is doubled
				// to get a byte offset. Each character is one 4-index strip.
				gl.glDrawElements(GL11.GL_TRIANGLE_STRIP, 4, GL11.GL_UNSIGNED_SHORT, mLabelTab[ind].vertexBufferOffset*2);
				currentPosition += characterScaledWidth;
			}
			else continue;
		}
		// deliaison des buffers
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

}
